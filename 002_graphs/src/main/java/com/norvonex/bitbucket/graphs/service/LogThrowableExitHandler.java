/*
 * Exit handler for SCM commands that only logs problems at warn level and never throws. A failed
 * or cancelled git run therefore does not raise from the handler.
 */
package com.norvonex.bitbucket.graphs.service;

import com.atlassian.bitbucket.scm.CommandExitHandler;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogThrowableExitHandler implements CommandExitHandler {

    private static final Logger log = LoggerFactory.getLogger(LogThrowableExitHandler.class);

    @Override
    public void onCancel(@Nonnull String command, int exitCode, String stdErr, Throwable throwable) {
        // A cancellation is logged only when it carries a throwable.
        if (throwable != null) {
            log.warn("Cancel command: {}. Throwable: {}", command, throwable);
        }
    }

    @Override
    public void onExit(@Nonnull String command, int exitCode, String stdErr, Throwable throwable) {
        if (isError(exitCode, stdErr, throwable)) {
            log.warn("Unable to execute command completely: {}. Exit Code: {}. Standard Error: {} Throwable: {}",
                    command, exitCode, StringUtils.replace(stdErr, "\n", " "), throwable);
        }
    }

    private boolean isError(int exitCode, String stdErr, Throwable thrown) {
        // A run counts as failed on a nonzero exit code, a throwable, or any non-blank stderr.
        // Output on stderr is logged even when the exit code is 0.
        return exitCode != 0 || thrown != null || StringUtils.isNotBlank(stdErr);
    }

}
