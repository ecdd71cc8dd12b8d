// Stand-in for the host's API.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/**
 * Published once a plug-in has been loaded and enabled.
 */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
