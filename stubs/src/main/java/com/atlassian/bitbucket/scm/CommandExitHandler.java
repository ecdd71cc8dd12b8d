// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told how a command ended.
 */
public interface CommandExitHandler {

    void onCancel(@Nonnull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown);

    void onExit(@Nonnull String command, int exitCode, @Nullable String stdErr, @Nullable Throwable thrown);
}
