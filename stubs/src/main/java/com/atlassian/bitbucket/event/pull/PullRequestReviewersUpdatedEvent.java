// Stand-in for the host's API.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

import javax.annotation.Nonnull;

/**
 * Published after reviewers were added to or removed from a pull request.
 */
public class PullRequestReviewersUpdatedEvent extends PullRequestEvent {

    public PullRequestReviewersUpdatedEvent(@Nonnull Object source, @Nonnull PullRequest pullRequest) {
        super(source, pullRequest);
    }
}
