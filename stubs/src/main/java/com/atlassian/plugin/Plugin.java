// Stand-in for the host's API.
package com.atlassian.plugin;

/**
 * A plug-in loaded by the host.
 */
public interface Plugin {

    String getKey();
}
