// Stand-in for the host's API.
package com.atlassian.bitbucket.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Decodes a command's output with the given charset and hands it to the subclass line by line.
 */
public abstract class LineReaderOutputHandler {
    private final Charset charset;

    protected LineReaderOutputHandler(@Nonnull Charset charset) {
        this.charset = Objects.requireNonNull(charset, "charset");
    }

    /**
     * Reads the whole output through processReader. The caller owns the stream and closes it.
     */
    public void process(@Nonnull InputStream output) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(output, charset));
        processReader(reader::readLine);
    }

    protected abstract void processReader(@Nonnull LineReader reader) throws IOException;
}
