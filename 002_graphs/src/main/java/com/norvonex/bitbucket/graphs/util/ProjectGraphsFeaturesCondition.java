/*
 * Web-fragment condition that shows project graph features only when the render context holds a
 * Project with at least one repository that RepositoryHelper reports as both non-empty and
 * accessible. init ignores its parameters.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;

import java.util.Map;

public class ProjectGraphsFeaturesCondition implements Condition {

    private RepositoryHelper repositoryHelper;

    private ProjectGraphsFeaturesCondition(RepositoryHelper repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A missing "project" entry, or one that is not a Project, hides the item instead of
        // throwing.
        Object project = context.get("project");
        return (project instanceof Project) && shouldDisplay((Project) project);
    }

    private boolean shouldDisplay(Project project) {
        // anyMatch stops at the first qualifying repository, and a project with no repositories
        // yields false.
        return repositoryHelper.getRepositories(project).stream()
                .anyMatch(repository ->
                        !repositoryHelper.isEmpty(repository)
                         && repositoryHelper.isAccessible(repository));
    }
}
