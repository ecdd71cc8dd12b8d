// Stand-in for the host's API.
package com.atlassian.activeobjects.spi;

import com.atlassian.tenancy.api.Tenant;

import javax.sql.DataSource;

/**
 * Gives the host database of a tenant.
 */
public interface TenantAwareDataSourceProvider {

    DataSource getDataSource(Tenant tenant);
}
