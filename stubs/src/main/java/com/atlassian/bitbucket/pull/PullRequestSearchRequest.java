// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Asks for the pull requests of every repository, in the given order.
 */
public class PullRequestSearchRequest {
    private final PullRequestOrder order;

    private PullRequestSearchRequest(Builder builder) {
        this.order = builder.order;
    }

    @Nonnull
    public PullRequestOrder getOrder() {
        return order;
    }

    public static class Builder {
        private PullRequestOrder order = PullRequestOrder.NEWEST;

        public Builder order(@Nonnull PullRequestOrder value) {
            this.order = Objects.requireNonNull(value, "order");
            return this;
        }

        @Nonnull
        public PullRequestSearchRequest build() {
            return new PullRequestSearchRequest(this);
        }
    }
}
