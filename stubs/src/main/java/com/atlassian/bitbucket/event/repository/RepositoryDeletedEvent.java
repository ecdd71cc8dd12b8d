// Stand-in for the host's API.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

import javax.annotation.Nonnull;

/**
 * Published after a repository was deleted; getRepository() is the deleted repository.
 */
public class RepositoryDeletedEvent extends RepositoryEvent {

    public RepositoryDeletedEvent(@Nonnull Object source, @Nonnull Repository repository) {
        super(source, repository);
    }
}
