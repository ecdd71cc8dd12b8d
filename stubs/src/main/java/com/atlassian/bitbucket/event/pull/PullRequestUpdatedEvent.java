// Stand-in for the host's API.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

import javax.annotation.Nonnull;

/**
 * Published after the title or description of a pull request was changed.
 */
public class PullRequestUpdatedEvent extends PullRequestEvent {

    public PullRequestUpdatedEvent(@Nonnull Object source, @Nonnull PullRequest pullRequest) {
        super(source, pullRequest);
    }
}
