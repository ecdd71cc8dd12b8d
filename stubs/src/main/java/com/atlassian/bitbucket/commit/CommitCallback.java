// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import javax.annotation.Nonnull;

/**
 * Receives commits one by one as a command streams them.
 */
@FunctionalInterface
public interface CommitCallback {

    /**
     * Return false to stop receiving commits.
     */
    boolean onCommit(@Nonnull Commit commit);
}
