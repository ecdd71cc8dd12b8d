// Stand-in for the host's API.
package com.atlassian.plugin;

/**
 * A module of a plug-in could not be set up from its descriptor.
 */
public class PluginParseException extends RuntimeException {

    public PluginParseException(String message) {
        super(message);
    }
}
