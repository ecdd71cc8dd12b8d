// Stand-in for the host's API.
package com.atlassian.activeobjects.external;

/**
 * Moves a plug-in's data from an older model version to getModelVersion().
 */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
