// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads a command's standard output and turns it into the command's result.
 */
public interface CommandOutputHandler<T> {

    /**
     * The result, read after process has returned.
     */
    @Nullable
    T getOutput();

    void process(@Nonnull InputStream output) throws IOException;
}
