// Stand-in for the host's API.
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The licence stored for the calling plug-in. The stand-in host has none to give.
 */
public interface ThirdPartyPluginLicenseStorageManager {

    Option<PluginLicense> getLicense() throws PluginLicenseStoragePluginUnresolvedException;
}
