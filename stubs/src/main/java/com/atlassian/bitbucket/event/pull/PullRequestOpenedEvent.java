// Stand-in for the host's API.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

import javax.annotation.Nonnull;

/**
 * Published after a pull request was opened.
 */
public class PullRequestOpenedEvent extends PullRequestEvent {

    public PullRequestOpenedEvent(@Nonnull Object source, @Nonnull PullRequest pullRequest) {
        super(source, pullRequest);
    }
}
