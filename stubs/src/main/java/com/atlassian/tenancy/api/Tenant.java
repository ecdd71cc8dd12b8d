// Stand-in for the host's API.
package com.atlassian.tenancy.api;

/**
 * One tenant of the host; the stand-in host has a single one.
 */
public interface Tenant {
}
