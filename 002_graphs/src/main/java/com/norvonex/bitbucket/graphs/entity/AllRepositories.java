/*
 * Represents all repositories of one project as a single Repository value. Every property is fixed
 * apart from the project: a constant name and slug, the id Integer.MAX_VALUE, git as the SCM, the
 * available state, not a fork, not public, and forkable.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AllRepositories implements Repository {
    private static final String NAME = "All repositories";
    private static final String SLUG = "all-repositories";

    private Project project;

    public AllRepositories(Project project) {
        this.project = project;
    }

    @Nonnull
    public String getHierarchyId() {
        // The hierarchy id reuses the slug.
        return SLUG;
    }

    @Override
    public int getId() {
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Nullable
    public Repository getOrigin() {
        // There is no origin, which matches isFork returning false.
        return null;
    }

    @Nonnull
    @Override
    public Project getProject() {
        return project;
    }

    @Nonnull
    public String getScmId() {
        return "git";
    }

    @Nonnull
    @Override
    public String getSlug() {
        return SLUG;
    }

    @Nonnull
    public State getState() {
        return State.AVAILABLE;
    }

    @Nonnull
    public String getStatusMessage() {
        // The message is taken from the fixed AVAILABLE state.
        return getState().getStatusMessage();
    }

    @Override
    public boolean isFork() {
        return false;
    }

    public boolean isForkable() {
        return true;
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
