// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Asks for the branches of a repository whose names contain the filter text.
 */
public class RepositoryBranchesRequest {
    private final Repository repository;
    private final String filterText;
    private final RefOrder order;

    private RepositoryBranchesRequest(Builder builder) {
        this.repository = builder.repository;
        this.filterText = builder.filterText;
        this.order = builder.order;
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
    }

    /**
     * Null or empty matches every branch.
     */
    @Nullable
    public String getFilterText() {
        return filterText;
    }

    @Nonnull
    public RefOrder getOrder() {
        return order;
    }

    public static class Builder {
        private final Repository repository;
        private String filterText;
        private RefOrder order = RefOrder.ALPHABETICAL;

        public Builder(@Nonnull Repository repository) {
            this.repository = Objects.requireNonNull(repository, "repository");
        }

        public Builder filterText(@Nullable String value) {
            this.filterText = value;
            return this;
        }

        public Builder order(@Nonnull RefOrder value) {
            this.order = Objects.requireNonNull(value, "order");
            return this;
        }

        @Nonnull
        public RepositoryBranchesRequest build() {
            return new RepositoryBranchesRequest(this);
        }
    }
}
