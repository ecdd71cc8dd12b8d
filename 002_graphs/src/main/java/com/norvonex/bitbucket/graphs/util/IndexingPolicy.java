/*
 * Decides whether a refs-changed event should trigger reindexing; it answers false for every
 * event.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;

public class IndexingPolicy {

    public boolean shouldReindex(RepositoryRefsChangedEvent event) {
        return false;
    }
}
