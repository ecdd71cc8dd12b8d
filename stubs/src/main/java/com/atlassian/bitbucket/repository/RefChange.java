// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import javax.annotation.Nonnull;

/**
 * One ref that was added, moved or deleted. An added ref's from hash and a deleted ref's to hash
 * are 40 zeros.
 */
public interface RefChange {

    @Nonnull
    Ref getRef();

    @Nonnull
    String getFromHash();

    @Nonnull
    String getToHash();

    @Nonnull
    RefChangeType getType();
}
