/*
 * One stored activity, serialized through its getters and comparable so activities can be sorted;
 * ContributionsActivity reads getDate as epoch milliseconds.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import javax.xml.bind.annotation.XmlElement;

public interface ContributionActivity extends Comparable<ContributionActivity> {
    @XmlElement(name = "key")
    String getKey();

    @XmlElement(name = "type")
    ActivityType getType();

    @XmlElement(name = "repoId")
    Integer getRepoId();

    @XmlElement(name = "authorId")
    Integer getAuthorId();

    @XmlElement(name = "date")
    Long getDate();
}
