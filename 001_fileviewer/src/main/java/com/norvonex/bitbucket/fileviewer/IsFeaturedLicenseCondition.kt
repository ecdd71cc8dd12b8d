package com.norvonex.bitbucket.fileviewer

import com.atlassian.webresource.spi.condition.AbstractBooleanUrlReadingCondition

/**
 * License Condition - checks whether to display the Featured feature of the Application
 */
class IsFeaturedLicenseCondition(private val licenseService: LicenseService) : AbstractBooleanUrlReadingCondition() {
    override fun isConditionTrue(): Boolean = licenseService.isFeaturedLicense()
    /**
     * Names the URL query parameter that carries this condition's result for web resources.
     */
    override fun queryKey(): String = "norvonex.fileviewer.featured"
}
