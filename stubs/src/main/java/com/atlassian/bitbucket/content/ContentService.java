// Stand-in for the host's API.
package com.atlassian.bitbucket.content;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import javax.annotation.Nonnull;

public interface ContentService {

    /**
     * Who last changed each line of the file at the given commit. The graphs plug-in looks this
     * method up by name and parameter types, so an implementing class must be public.
     */
    @Nonnull
    Page<Blame> getBlame(@Nonnull Repository repository, @Nonnull String commitId, @Nonnull String path,
                         @Nonnull PageRequest pageRequest);
}
