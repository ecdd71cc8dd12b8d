// Stand-in for the host's API.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Published after refs of a repository were added, moved or deleted.
 */
public class RepositoryRefsChangedEvent extends RepositoryEvent {
    private final Collection<RefChange> refChanges;

    public RepositoryRefsChangedEvent(@Nonnull Object source, @Nonnull Repository repository,
                                      @Nonnull Collection<RefChange> refChanges) {
        super(source, repository);
        this.refChanges = Collections.unmodifiableList(new ArrayList<>(refChanges));
    }

    @Nonnull
    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}
