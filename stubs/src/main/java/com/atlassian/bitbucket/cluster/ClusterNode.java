// Stand-in for the host's API.
package com.atlassian.bitbucket.cluster;

import javax.annotation.Nonnull;

public interface ClusterNode {

    @Nonnull
    String getId();
}
