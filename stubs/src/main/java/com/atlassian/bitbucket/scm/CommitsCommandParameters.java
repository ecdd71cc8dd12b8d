// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import com.atlassian.bitbucket.commit.CommitsBetweenRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Which commits a commits command lists: those reachable from every ref when all is set, else
 * those reachable from any include and from no exclude.
 */
public class CommitsCommandParameters {
    private final boolean all;
    private final Set<String> includes;
    private final Set<String> excludes;

    private CommitsCommandParameters(Builder builder) {
        this.all = builder.all;
        this.includes = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includes));
        this.excludes = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludes));
    }

    public boolean isAll() {
        return all;
    }

    @Nonnull
    public Set<String> getIncludes() {
        return includes;
    }

    @Nonnull
    public Set<String> getExcludes() {
        return excludes;
    }

    public static class Builder {
        private boolean all;
        private final Set<String> includes = new LinkedHashSet<>();
        private final Set<String> excludes = new LinkedHashSet<>();

        public Builder() {
        }

        /**
         * Takes the request's includes and excludes.
         */
        public Builder(@Nonnull CommitsBetweenRequest request) {
            includes.addAll(request.getIncludes());
            excludes.addAll(request.getExcludes());
        }

        public Builder all(boolean value) {
            this.all = value;
            return this;
        }

        @Nonnull
        public CommitsCommandParameters build() {
            return new CommitsCommandParameters(this);
        }
    }
}
