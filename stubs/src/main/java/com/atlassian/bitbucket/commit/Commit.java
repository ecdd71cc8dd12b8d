// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.Person;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Commit extends MinimalCommit {

    @Nonnull
    Person getAuthor();

    @Nonnull
    Date getAuthorTimestamp();

    @Nullable
    String getMessage();

    /**
     * Empty for a root commit; a merge has two or more, first parent first.
     */
    @Nonnull
    Collection<MinimalCommit> getParents();

    @Nonnull
    Repository getRepository();
}
