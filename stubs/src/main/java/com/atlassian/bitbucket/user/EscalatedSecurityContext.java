// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

import javax.annotation.Nonnull;

/**
 * Runs operations with an extra permission granted to the current thread.
 */
public interface EscalatedSecurityContext {

    <T, E extends Throwable> T call(@Nonnull Operation<T, E> operation) throws E;
}
