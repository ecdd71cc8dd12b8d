// Stand-in for the host's API.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Asks for the changesets of the given commits of one repository.
 */
public class ChangesetsRequest {
    private final Repository repository;
    private final Set<String> commitIds;
    private final boolean ignoreMissing;
    private final int maxChangesPerCommit;

    private ChangesetsRequest(Builder builder) {
        this.repository = builder.repository;
        this.commitIds = Collections.unmodifiableSet(new LinkedHashSet<>(builder.commitIds));
        this.ignoreMissing = builder.ignoreMissing;
        this.maxChangesPerCommit = builder.maxChangesPerCommit;
    }

    @Nonnull
    public Repository getRepository() {
        return repository;
    }

    @Nonnull
    public Set<String> getCommitIds() {
        return commitIds;
    }

    /**
     * When true, ids the repository does not have are left out instead of failing the request.
     */
    public boolean isIgnoreMissing() {
        return ignoreMissing;
    }

    public int getMaxChangesPerCommit() {
        return maxChangesPerCommit;
    }

    public static class Builder {
        private final Repository repository;
        private final Set<String> commitIds = new LinkedHashSet<>();
        private boolean ignoreMissing;
        private int maxChangesPerCommit = 100;

        public Builder(@Nonnull Repository repository) {
            this.repository = Objects.requireNonNull(repository, "repository");
        }

        public Builder commitIds(@Nonnull Iterable<String> values) {
            values.forEach(commitIds::add);
            return this;
        }

        public Builder ignoreMissing(boolean value) {
            this.ignoreMissing = value;
            return this;
        }

        public Builder maxChangesPerCommit(int value) {
            this.maxChangesPerCommit = value;
            return this;
        }

        @Nonnull
        public ChangesetsRequest build() {
            return new ChangesetsRequest(this);
        }
    }
}
