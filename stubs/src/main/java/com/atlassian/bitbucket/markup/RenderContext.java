// Stand-in for the host's API.
package com.atlassian.bitbucket.markup;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Options for rendering markup.
 */
public class RenderContext {
    /**
     * Unlike the host's RenderContext, this stub has no getters, so neither option can be read
     * back.
     */
    private final UrlMode urlMode;
    private final boolean hardwrap;

    private RenderContext(Builder builder) {
        this.urlMode = builder.urlMode;
        this.hardwrap = builder.hardwrap;
    }

    public static class Builder {
        private UrlMode urlMode = UrlMode.ABSOLUTE;
        private boolean hardwrap;

        public Builder urlMode(@Nonnull UrlMode value) {
            this.urlMode = Objects.requireNonNull(value, "urlMode");
            return this;
        }

        public Builder hardwrap(boolean value) {
            this.hardwrap = value;
            return this;
        }

        @Nonnull
        public RenderContext build() {
            return new RenderContext(this);
        }
    }
}
