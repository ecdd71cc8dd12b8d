// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.util.Page;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The changes a commit made.
 */
public interface Changeset {

    @Nonnull
    Commit getToCommit();

    /**
     * Null when the changes were not loaded.
     */
    @Nullable
    Page<Change> getChanges();
}
