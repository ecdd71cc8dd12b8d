// Stand-in for the host's API.
package com.atlassian.activeobjects.spi;

public enum DatabaseType {
    H2,
    HSQL,
    MYSQL,
    MS_SQL,
    ORACLE,
    POSTGRESQL
}
