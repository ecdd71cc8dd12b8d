// Stand-in for the host's API.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The licence of the calling plug-in. The stand-in host has none to give.
 */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
