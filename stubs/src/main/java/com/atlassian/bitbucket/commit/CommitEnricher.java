// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.Page;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Adds the named properties to the commits of a page.
 */
public interface CommitEnricher {

    @Nonnull
    Page<Commit> enrichPage(@Nonnull Repository repository, @Nonnull Page<Commit> page,
                            @Nonnull Collection<String> propertyKeys);
}
