/*
 * Supplies the placeholders used when a graph covers a whole project or every branch. These are an
 * AllRepositories wrapping the project, and a non-default SimpleBranch whose id is
 * Constants.ALL_BRANCHES and whose display id is the graphs.branch.selector.all.branches.title
 * message.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.SimpleBranch;
import com.norvonex.bitbucket.graphs.entity.AllRepositories;
import com.norvonex.bitbucket.graphs.util.Constants;

public class RepositoryAttributes {
    private I18nService i18nService;

    public RepositoryAttributes(I18nService i18nService) {
        this.i18nService = i18nService;
    }

    public Repository getAllRepositories(Project project) {
        return new AllRepositories(project);
    }

    public Branch getAllBranches() {
        return new SimpleBranch.Builder()
                .isDefault(false)
                .id(Constants.ALL_BRANCHES)
                .displayId(i18nService.getMessage("graphs.branch.selector.all.branches.title"))
                .build();
    }
}
