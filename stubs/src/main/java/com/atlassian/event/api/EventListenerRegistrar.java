// Stand-in for the host's API.
package com.atlassian.event.api;

public interface EventListenerRegistrar {

    void register(Object listener);

    void unregister(Object listener);
}
