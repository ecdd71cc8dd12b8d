/*
 * Describes a ref kind as a two-entry ordered map of id and name, so it serializes as a plain
 * object; isBranch and isTag compare the id to the constants ignoring case, so "Branch" or "TAG"
 * also match.
 */
package com.norvonex.bitbucket.graphs.entity;

import java.util.LinkedHashMap;

public class ViewRefType extends LinkedHashMap<String, Object> {
    public static final String BRANCH = "branch";
    public static final String TAG = "tag";

    public ViewRefType(String id, String name) {
        put("id", id);
        put("name", name);
    }

    public String getId() {
        return (String) get("id");
    }

    public String getName() {
        return (String) get("name");
    }

    public boolean isBranch() {
        return BRANCH.equalsIgnoreCase(getId());
    }

    public boolean isTag() {
        return TAG.equalsIgnoreCase(getId());
    }
}
