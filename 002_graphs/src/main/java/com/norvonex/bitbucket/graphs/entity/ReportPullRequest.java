/*
 * Identifies one pull request by its repository id and pull request id, serialised under repoId
 * and id.
 */
package com.norvonex.bitbucket.graphs.entity;

import javax.xml.bind.annotation.XmlElement;

public class ReportPullRequest {
    @XmlElement(name = "repoId")
    private Integer repoId;

    @XmlElement(name = "id")
    private Long id;

    /**
     * JAXB binding requires a no-argument constructor.
     */
    public ReportPullRequest() {
    }

    public ReportPullRequest(Integer repoId, Long id) {
        this.repoId = repoId;
        this.id = id;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public Long getId() {
        return id;
    }
}
