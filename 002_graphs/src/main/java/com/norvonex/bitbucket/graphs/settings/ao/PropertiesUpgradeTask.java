/*
 * Active Objects upgrade task that moves the schema to model version 1. Only when it starts from
 * version 0 does it copy each old per-repository flag into the generic property table, keyed by
 * the repository scope.
 */
package com.norvonex.bitbucket.graphs.settings.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.ImmutableMap;
import com.norvonex.bitbucket.graphs.settings.PropertyKeyType;
import com.norvonex.bitbucket.graphs.settings.PropertyName;

/**
 * Migrates the old boolean repository flag for disabling the pull requests chart into the unified property table.
 */
public class PropertiesUpgradeTask implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // Any current version other than 0 leaves the data untouched.
        if (!currentVersion.isSame(ModelVersion.valueOf("0"))) {
             return;
        }

        // Both entity classes are declared, so the new table exists before rows are created in it
        // while the old table can still be read.
        ao.migrateDestructively(AoRepoDisablePullRequests.class, AoPropertyEntity.class);

        // Each old row becomes a REPOSITORY-scoped row with the same repository id, the chart
        // flag's name id, and the boolean written as true or false.
        ao.stream(AoRepoDisablePullRequests.class, property -> {
            ao.create(
                    AoPropertyEntity.class,
                    ImmutableMap.of(
                            AoPropertyEntity.KEY_TYPE_COLUMN, PropertyKeyType.REPOSITORY.getId(),
                            AoPropertyEntity.KEY_COLUMN, property.getRepoId(),
                            AoPropertyEntity.NAME_COLUMN, PropertyName.DISABLE_ACTIVITY_PULL_REQUESTS_CHART.getId(),
                            AoPropertyEntity.VALUE_COLUMN, property.getValue().toString()
                    )
            );
        });
    }
}
