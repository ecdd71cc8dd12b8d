// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

import javax.annotation.Nonnull;

public interface Repository {

    int getId();

    @Nonnull
    String getName();

    @Nonnull
    String getSlug();

    @Nonnull
    Project getProject();

    boolean isFork();

    boolean isPublic();

    /**
     * Only AVAILABLE here, while Bitbucket's enum also has INITIALISING and INITIALISATION_FAILED.
     */
    enum State {
        AVAILABLE("Available");

        private final String statusMessage;

        State(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        @Nonnull
        public String getStatusMessage() {
            return statusMessage;
        }
    }
}
