// Stand-in for the host's API.
package com.atlassian.bitbucket.content;

import javax.annotation.Nonnull;

/**
 * One file a commit changed.
 */
public interface Change {

    @Nonnull
    Path getPath();

    @Nonnull
    ChangeType getType();
}
