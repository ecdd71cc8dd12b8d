// Stand-in for the host's API.
package com.atlassian.upm.license.storage.lib;

/**
 * The licence storage could not be reached.
 */
public class PluginLicenseStoragePluginUnresolvedException extends Exception {

    public PluginLicenseStoragePluginUnresolvedException(String message) {
        super(message);
    }
}
