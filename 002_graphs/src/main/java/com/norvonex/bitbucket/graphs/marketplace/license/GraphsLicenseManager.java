/*
 * Answers license questions for the plugin by reading the stored plugin license through the
 * injected third-party license storage manager. Every check goes through getLicense, which turns a
 * storage failure into an empty Option. A missing or unreadable license therefore counts as not
 * valid and as having no expiry date. Dev mode turns features on whatever the license says, and it
 * suppresses the expiry warning.
 */
package com.norvonex.bitbucket.graphs.marketplace.license;

import com.atlassian.bitbucket.util.DevModeUtils;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(GraphsLicenseManager.class);


    private ThirdPartyPluginLicenseStorageManager licenseManager;

    public GraphsLicenseManager(ThirdPartyPluginLicenseStorageManager licenseManager) {
        this.licenseManager = licenseManager;
    }


    public boolean isFeaturedLicense() {
        return isValid() || isEAP() || DevModeUtils.isEnabled();
    }

    public boolean isValid() {
        return getLicense().map(license -> license.isValid()).getOrElse(false);
    }

    public boolean isEAP() {
        return false;
    }

    // True when the license expires within the next week (or has already expired)
    public boolean isLicenseEnds() {
        // An expiry on day 10 of a month makes this true once now passes day 3 of that month; a
        // license with no expiry date yields false.
        return !DevModeUtils.isEnabled() && getLicenseExpiryDate().map(expiryDate -> expiryDate.minusWeeks(1).isBeforeNow()).getOrElse(false);
    }

    public Option<DateTime> getLicenseExpiryDate() {
        return getLicense().flatMap(license -> license.getExpiryDate());
    }

    private Option<PluginLicense> getLicense() {
        try {
            return licenseManager.getLicense();
        } catch (final PluginLicenseStoragePluginUnresolvedException e) {
            log.error("Unable to get license for Awesome Graphs", e);
            // Returning none instead of rethrowing lets every caller treat an unresolved storage
            // plugin the same as having no license.
            return Option.none();
        }
    }

}
