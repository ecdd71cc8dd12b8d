// Stand-in for the host's API.
package com.atlassian.bitbucket.content;

import javax.annotation.Nonnull;

/**
 * A path in a repository.
 */
public interface Path {

    /**
     * The full path, with "/" between its components.
     */
    @Nonnull
    @Override
    String toString();
}
