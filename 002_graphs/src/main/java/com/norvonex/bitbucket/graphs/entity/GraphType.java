/*
 * Maps graph names from requests to a graph kind. One kind can answer to several names; for
 * example, both code-frequency and contributors give REPOSITORY.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.google.common.collect.Sets;

import java.util.Set;

public enum GraphType {
    REPOSITORY("code-frequency", "contributors"),
    COMMIT_ACTIVITY("commit-activity"),
    PUNCHCARD("punch-card"),
    REPO_ACTIVITY("activity");

    private Set<String> names;

    GraphType(String... names) {
        this.names = Sets.newHashSet(names);
    }

    /**
     * Kinds are checked in declaration order. An unknown or null name throws
     * IllegalArgumentException.
     */
    public static GraphType fromName(String name) {
        for (GraphType value : GraphType.values()) {
            if (value.names.contains(name)) {
                return value;
            }
        }

        throw new IllegalArgumentException("No GraphType is associated with name [" + name + "]");
    }
}
