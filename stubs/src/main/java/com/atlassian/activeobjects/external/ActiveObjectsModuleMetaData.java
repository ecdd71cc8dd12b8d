// Stand-in for the host's API.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

/**
 * What a plug-in may learn about the database behind its ActiveObjects.
 */
public interface ActiveObjectsModuleMetaData {

    DatabaseType getDatabaseType();
}
