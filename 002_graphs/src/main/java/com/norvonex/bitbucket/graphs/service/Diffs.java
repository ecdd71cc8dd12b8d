/*
 * Maps commit hashes to their parsed Diff. A lookup for a commit never added returns the shared
 * zero Diff, not null, and adding a hash again replaces its earlier entry.
 */
package com.norvonex.bitbucket.graphs.service;

import com.atlassian.bitbucket.commit.Commit;
import com.google.common.collect.Maps;

import java.util.Map;

public class Diffs {

    private Map<String, Diff> delegate = Maps.newHashMap();

    public void add(String commitId, Diff diff) {
        delegate.put(commitId, diff);
    }

    public Diff get(Commit commit) {
        return delegate.getOrDefault(commit.getId(), Diff.EMPTY);
    }

    public int size() {
        return delegate.size();
    }

    @Override
    public String toString() {
        return "Diffs{" +
                "delegate=" + delegate +
                '}';
    }
}
