// Stand-in for the host's API.
package com.atlassian.bitbucket.project;

import javax.annotation.Nonnull;

public interface Project {

    int getId();

    @Nonnull
    String getKey();

    @Nonnull
    String getName();

    boolean isPublic();
}
