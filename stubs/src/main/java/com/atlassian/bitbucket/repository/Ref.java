// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A branch or tag.
 */
public interface Ref {

    /**
     * The full name, e.g. "refs/heads/main".
     */
    @Nonnull
    String getId();

    /**
     * The short name, e.g. "main".
     */
    @Nonnull
    String getDisplayId();

    /**
     * The hash of the commit the ref points at.
     */
    @Nullable
    String getLatestCommit();
}
