// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SimpleBranch implements Branch {
    private final String id;
    private final String displayId;
    private final String latestCommit;
    private final boolean isDefault;

    private SimpleBranch(Builder builder) {
        this.id = builder.id;
        this.displayId = builder.displayId;
        this.latestCommit = builder.latestCommit;
        this.isDefault = builder.isDefault;
    }

    @Nonnull
    @Override
    public String getId() {
        return id;
    }

    @Nonnull
    @Override
    public String getDisplayId() {
        return displayId;
    }

    @Nullable
    @Override
    public String getLatestCommit() {
        return latestCommit;
    }

    @Override
    public boolean getIsDefault() {
        return isDefault;
    }

    public static class Builder {
        private String id;
        private String displayId;
        private String latestCommit;
        private boolean isDefault;

        public Builder id(@Nonnull String value) {
            this.id = value;
            return this;
        }

        public Builder displayId(@Nonnull String value) {
            this.displayId = value;
            return this;
        }

        public Builder latestCommit(@Nullable String value) {
            this.latestCommit = value;
            return this;
        }

        public Builder isDefault(boolean value) {
            this.isDefault = value;
            return this;
        }

        @Nonnull
        public SimpleBranch build() {
            return new SimpleBranch(this);
        }
    }
}
