/*
 * Compact reference to one activity (key, type, repository id, author id), serialized field by
 * field. ContributionsActivityView.Builder groups lists of these by type and repository, then
 * resolves the keys back into full commits or pull requests.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MinimalActivity {

    @XmlElement
    String key;

    @XmlElement
    ActivityType type;

    @XmlElement
    Integer repoId;

    @XmlElement
    Integer authorId;

    /**
     * Builds a changeset entry whose key is the commit hash id. Pull request entries need numeric
     * keys instead, because ContributionsActivityView parses them with Long.parseLong.
     */
    public static MinimalActivity of(AoCommit commit) {
        final MinimalActivity activity = new MinimalActivity();
        activity.setKey(commit.getHashId());
        activity.setType(ActivityType.CHANGESET);
        activity.setRepoId(commit.getRepositoryId());
        activity.setAuthorId(commit.getContributorId());
        return activity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ActivityType getType() {
        return type;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }
}
