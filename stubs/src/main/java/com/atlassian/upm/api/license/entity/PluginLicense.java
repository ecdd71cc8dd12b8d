// Stand-in for the host's API.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * A plug-in's licence.
 */
public interface PluginLicense {

    boolean isValid();

    /**
     * When the licence ends; none for a licence that does not end.
     */
    Option<DateTime> getExpiryDate();
}
