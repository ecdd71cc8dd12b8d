/*
 * Adapts an indexed AoPullRequest into a ContributionActivity of type PULL_REQUEST. The key,
 * target repository, state and creation date come from the wrapped record. The author id is
 * supplied by the caller rather than read from the record, and the constructor that takes only the
 * record sets it to 0.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.pull;

import com.atlassian.bitbucket.pull.PullRequestState;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ActivityType;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivity;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;

public class PullRequestActivity implements ContributionActivity {

    private AoPullRequest pullRequest;
    /**
     * Set only through a constructor. The two constructors that take a pull request chain to the
     * id-only constructor and then assign the record.
     */
    private Integer authorId;

    public PullRequestActivity(Integer authorId) {
        this.authorId = authorId;
    }

    public PullRequestActivity(Integer authorId, AoPullRequest pullRequest) {
        this(authorId);
        this.pullRequest = pullRequest;
    }

    public PullRequestActivity(AoPullRequest pullRequest) {
        this(0);
        this.pullRequest = pullRequest;
    }

    @Override
    public String getKey() {
        // The key is the pull request id rendered as text.
        return pullRequest.getPrId().toString();
    }

    @Override
    public ActivityType getType() {
        return ActivityType.PULL_REQUEST;
    }

    @Override
    public Integer getRepoId() {
        // Reports the id of the target repository, the one the pull request merges into.
        return pullRequest.getRepositoryToId();
    }

    @Override
    public Integer getAuthorId() {
        return this.authorId;
    }

    @XmlElement(name = "state")
    public String getState() {
        // Maps the stored numeric state id back to the PullRequestState enum and returns its
        // toString, whereas PullRequestView returns name().
        PullRequestState pullRequestState = PullRequestState.fromId(pullRequest.getStateId());
        return pullRequestState.toString();
    }

    @Override
    public Long getDate() {
        return pullRequest.getDateCreated();
    }

    @Override
    public int compareTo(@Nonnull ContributionActivity activity) {
        // Reverses natural order by comparing the other activity's date to this one, so sorted
        // lists start with the newest pull request.
        return activity.getDate().compareTo(getDate());
    }
}
