// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Asks for the repositories whose name contains the name and whose project's name is the project
 * name. A null criterion matches every repository.
 */
public class RepositorySearchRequest {
    private final String name;
    private final String projectName;

    private RepositorySearchRequest(Builder builder) {
        this.name = builder.name;
        this.projectName = builder.projectName;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getProjectName() {
        return projectName;
    }

    public static class Builder {
        private String name;
        private String projectName;

        public Builder name(@Nullable String value) {
            this.name = value;
            return this;
        }

        public Builder projectName(@Nullable String value) {
            this.projectName = value;
            return this;
        }

        @Nonnull
        public RepositorySearchRequest build() {
            return new RepositorySearchRequest(this);
        }
    }
}
