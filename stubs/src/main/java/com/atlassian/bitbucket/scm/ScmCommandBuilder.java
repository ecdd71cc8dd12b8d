// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import javax.annotation.Nonnull;

/**
 * Builds a command line for the repository's SCM: the command, then its arguments in order.
 */
public interface ScmCommandBuilder {

    @Nonnull
    ScmCommandBuilder command(@Nonnull String command);

    @Nonnull
    ScmCommandBuilder argument(@Nonnull String argument);

    @Nonnull
    ScmCommandBuilder exitHandler(@Nonnull CommandExitHandler exitHandler);

    @Nonnull
    <T> Command<T> build(@Nonnull CommandOutputHandler<T> outputHandler);
}
