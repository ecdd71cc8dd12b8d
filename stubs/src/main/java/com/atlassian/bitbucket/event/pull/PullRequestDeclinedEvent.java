// Stand-in for the host's API.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

import javax.annotation.Nonnull;

/**
 * Published after a pull request was declined.
 */
public class PullRequestDeclinedEvent extends PullRequestEvent {

    public PullRequestDeclinedEvent(@Nonnull Object source, @Nonnull PullRequest pullRequest) {
        super(source, pullRequest);
    }
}
