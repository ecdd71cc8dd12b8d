// Stand-in for the host's API.
package com.atlassian.bitbucket.io;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Reads text one line at a time.
 */
@FunctionalInterface
public interface LineReader {

    /**
     * The next line without its line terminator, or null at the end of the input.
     */
    @Nullable
    String readLine() throws IOException;
}
