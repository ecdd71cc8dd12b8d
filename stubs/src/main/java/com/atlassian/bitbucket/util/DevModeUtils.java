// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

/**
 * The stand-in host never runs in development mode.
 */
public final class DevModeUtils {

    private DevModeUtils() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
