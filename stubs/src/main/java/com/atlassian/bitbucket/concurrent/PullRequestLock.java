// Stand-in for the host's API.
package com.atlassian.bitbucket.concurrent;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.util.Operation;

import javax.annotation.Nonnull;

/**
 * Runs operations one at a time per pull request.
 */
public interface PullRequestLock {

    <T, E extends Throwable> T withLock(@Nonnull PullRequest pullRequest, @Nonnull Operation<T, E> operation) throws E;
}
