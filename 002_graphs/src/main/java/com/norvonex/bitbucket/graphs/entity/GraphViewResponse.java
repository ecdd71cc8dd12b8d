/*
 * Serialised reply to a graph request. Each constructor fills one case: an empty result, counts of
 * repositories and refs not yet indexed, or a payload with or without license state.
 */
package com.norvonex.bitbucket.graphs.entity;

import javax.xml.bind.annotation.XmlElement;

public class GraphViewResponse {
    @XmlElement(name = "nonIndexedRepos")
    private Integer nonIndexedRepos;

    @XmlElement(name = "nonIndexedRefs")
    private Integer nonIndexedRefs;

    @XmlElement(name = "payload")
    private GraphView payload;

    @XmlElement(name = "licenseActive")
    private boolean licenseActive;

    @XmlElement(name = "empty")
    private boolean empty;

    /**
     * Only this constructor sets empty; every other constructor leaves it false.
     */
    public GraphViewResponse() {
        this.empty = true;
    }

    /**
     * In this case the payload stays null and licenseActive stays false.
     */
    public GraphViewResponse(Integer nonIndexedRepos, Integer nonIndexedRefs) {
        this.nonIndexedRepos = nonIndexedRepos;
        this.nonIndexedRefs = nonIndexedRefs;
    }

    public GraphViewResponse(GraphView payload, boolean licenseActive) {
        this.payload = payload;
        this.licenseActive = licenseActive;
    }

    public GraphViewResponse(GraphView payload) {
        this.payload = payload;
    }

    public GraphViewResponse(boolean licenseActive) {
        this.licenseActive = licenseActive;
    }
}
