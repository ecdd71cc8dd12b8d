// Stand-in for the host's API.
package com.atlassian.bitbucket.concurrent;

import javax.annotation.Nonnull;

public interface LockService {

    /**
     * Locks with the same name share their state.
     */
    @Nonnull
    PullRequestLock getPullRequestLock(@Nonnull String name);
}
