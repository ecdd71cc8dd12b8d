// Stand-in for the host's API.
package com.atlassian.tenancy.api;

public interface TenantContext {

    Tenant getCurrentTenant();
}
