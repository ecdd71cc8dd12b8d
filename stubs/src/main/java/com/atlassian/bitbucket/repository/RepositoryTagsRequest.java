// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Asks for the tags of a repository.
 */
public class RepositoryTagsRequest {
    private final Repository repository;
    private final RefOrder order;

    private RepositoryTagsRequest(Builder builder) {
        this.repository = builder.repository;
        this.order = builder.order;
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
    }

    @Nonnull
    public RefOrder getOrder() {
        return order;
    }

    public static class Builder {
        private final Repository repository;
        private RefOrder order = RefOrder.ALPHABETICAL;

        public Builder(@Nonnull Repository repository) {
            this.repository = Objects.requireNonNull(repository, "repository");
        }

        public Builder order(@Nonnull RefOrder value) {
            this.order = Objects.requireNonNull(value, "order");
            return this;
        }

        @Nonnull
        public RepositoryTagsRequest build() {
            return new RepositoryTagsRequest(this);
        }
    }
}
