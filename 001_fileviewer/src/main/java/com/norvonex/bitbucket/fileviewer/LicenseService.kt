/*
 * Reports the featured feature as enabled when the plugin license is valid, or whenever dev mode
 * is on.
 */
package com.norvonex.bitbucket.fileviewer

import com.atlassian.bitbucket.util.DevModeUtils
import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.PluginLicense

class LicenseService(
    private val licenseManager: PluginLicenseManager
) {
    fun isFeaturedLicense(): Boolean {
        return isValid() || DevModeUtils.isEnabled()
    }

    /**
     * With no license installed, getOrElse yields false.
     */
    private fun isValid() = licenseManager.license.map(PluginLicense::isValid).getOrElse(false)
}
