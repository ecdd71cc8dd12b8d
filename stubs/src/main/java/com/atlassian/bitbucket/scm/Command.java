// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import javax.annotation.Nullable;

/**
 * A prepared command; call() runs it and returns what its output handler made of the output.
 */
public interface Command<T> {

    @Nullable
    T call();

    /**
     * The longest the command may run, in seconds.
     */
    void setExecutionTimeout(long seconds);

    /**
     * The longest the command may go without output, in seconds.
     */
    void setIdleTimeout(long seconds);
}
