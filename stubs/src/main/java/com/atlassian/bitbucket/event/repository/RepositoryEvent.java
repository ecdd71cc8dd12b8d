// Stand-in for the host's API.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

import java.util.EventObject;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Base of the events about one repository.
 */
public abstract class RepositoryEvent extends EventObject {
    private final Repository repository;

    protected RepositoryEvent(@Nonnull Object source, @Nonnull Repository repository) {
        super(source);
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
    }
}
