// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import javax.annotation.Nonnull;

public interface MinimalCommit {

    /**
     * The full hash.
     */
    @Nonnull
    String getId();

    /**
     * The abbreviated hash.
     */
    @Nonnull
    String getDisplayId();
}
