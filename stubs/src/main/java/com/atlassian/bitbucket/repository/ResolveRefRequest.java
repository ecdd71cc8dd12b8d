// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Asks for the branch or tag a ref id names: a full name ("refs/heads/main") or a short one
 * ("main").
 */
public class ResolveRefRequest {
    private final Repository repository;
    private final String refId;

    private ResolveRefRequest(Builder builder) {
        this.repository = builder.repository;
        this.refId = builder.refId;
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
    }

    @Nullable
    public String getRefId() {
        return refId;
    }

    public static class Builder {
        private final Repository repository;
        private String refId;

        public Builder(@Nonnull Repository repository) {
            this.repository = Objects.requireNonNull(repository, "repository");
        }

        public Builder refId(@Nullable String value) {
            this.refId = value;
            return this;
        }

        @Nonnull
        public ResolveRefRequest build() {
            return new ResolveRefRequest(this);
        }
    }
}
