// Stand-in for the host's API.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

import java.util.EventObject;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Base of the events about one pull request.
 */
public abstract class PullRequestEvent extends EventObject {
    private final PullRequest pullRequest;

    protected PullRequestEvent(@Nonnull Object source, @Nonnull PullRequest pullRequest) {
        super(source);
        this.pullRequest = Objects.requireNonNull(pullRequest, "pullRequest");
    }

    @Nonnull
    public PullRequest getPullRequest() {
        return pullRequest;
    }
}
