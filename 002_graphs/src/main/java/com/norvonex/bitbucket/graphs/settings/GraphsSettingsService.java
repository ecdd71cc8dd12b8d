/*
 * Reads and writes the DISABLE_ACTIVITY_PULL_REQUESTS_CHART flag per repository and per project,
 * stored as a string property through the settings DAO. Writes run inside a SAL transaction, while
 * reads go straight to the DAO. A repository without its own value inherits its project's value,
 * and a project without one defaults to false.
 */
package com.norvonex.bitbucket.graphs.settings;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.bitbucket.graphs.settings.ao.AoPropertyEntity;
import com.norvonex.bitbucket.graphs.settings.ao.GraphsSettingsDao;

public class GraphsSettingsService {
    private GraphsSettingsDao graphsSettingsDao;
    private TransactionTemplate transactionTemplate;

    public GraphsSettingsService(GraphsSettingsDao graphsSettingsDao, TransactionTemplate transactionTemplate) {
        this.graphsSettingsDao = graphsSettingsDao;
        this.transactionTemplate = transactionTemplate;
    }

    public void setPullRequestsProperty(final Repository repository, final Boolean value) {
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // The Boolean is stored in its string form, true or false; a null value fails at
                // toString inside the transaction.
                graphsSettingsDao.setProperty(PropertyKeyType.REPOSITORY, repository.getId(), PropertyName.DISABLE_ACTIVITY_PULL_REQUESTS_CHART, value.toString());
                return null;
            }
        });
    }

    public void setPullRequestsProperty(final Project project, final Boolean value) {
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                graphsSettingsDao.setProperty(PropertyKeyType.PROJECT, project.getId(), PropertyName.DISABLE_ACTIVITY_PULL_REQUESTS_CHART, value.toString());
                return null;
            }
        });
    }

    public Boolean isDisablePullRequests(Repository repository) {
        AoPropertyEntity property = graphsSettingsDao.getProperty(PropertyKeyType.REPOSITORY, repository.getId(), PropertyName.DISABLE_ACTIVITY_PULL_REQUESTS_CHART);

        // A repository row wins even when it says false. A repository value of false with a
        // project value of true gives false, while no repository row with a project value of true
        // gives true.
        return property != null ? Boolean.valueOf(property.getValue()) : isDisablePullRequests(repository.getProject());
    }

    public Boolean isDisablePullRequests(Project project) {
        AoPropertyEntity property = graphsSettingsDao.getProperty(PropertyKeyType.PROJECT, project.getId(), PropertyName.DISABLE_ACTIVITY_PULL_REQUESTS_CHART);

        // Boolean.valueOf is true only for the text true in any letter case, so any other stored
        // value reads as false.
        return property != null && Boolean.valueOf(property.getValue());
    }
}
