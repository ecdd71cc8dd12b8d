// Stand-in for the host's API.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

import javax.annotation.Nonnull;

/**
 * Published after a repository was forked; getRepository() is the new fork.
 */
public class RepositoryForkedEvent extends RepositoryEvent {

    public RepositoryForkedEvent(@Nonnull Object source, @Nonnull Repository fork) {
        super(source, fork);
    }
}
