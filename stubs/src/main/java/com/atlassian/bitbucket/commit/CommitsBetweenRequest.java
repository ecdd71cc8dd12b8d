// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Asks for the commits reachable from any of the includes and from none of the excludes.
 */
public class CommitsBetweenRequest {
    private final Repository repository;
    private final Set<String> includes;
    private final Set<String> excludes;

    private CommitsBetweenRequest(Builder builder) {
        this.repository = builder.repository;
        this.includes = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includes));
        this.excludes = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludes));
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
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
        private final Repository repository;
        private final Set<String> includes = new LinkedHashSet<>();
        private final Set<String> excludes = new LinkedHashSet<>();

        public Builder(@Nonnull Repository repository) {
            this.repository = Objects.requireNonNull(repository, "repository");
        }

        public Builder include(@Nonnull Iterable<String> values) {
            values.forEach(includes::add);
            return this;
        }

        public Builder include(@Nonnull String... values) {
            Collections.addAll(includes, values);
            return this;
        }

        public Builder exclude(@Nonnull String... values) {
            Collections.addAll(excludes, values);
            return this;
        }

        @Nonnull
        public CommitsBetweenRequest build() {
            return new CommitsBetweenRequest(this);
        }
    }
}
