/*
 * Represents a branch or tag as an insertion-ordered map, so it serializes as a plain object with
 * keys id, displayId and isDefault, plus type and latestCommit when built from a Ref; the typed
 * getters read those entries back and cast them.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;

import java.util.LinkedHashMap;

public class ViewRef extends LinkedHashMap<String, Object> {
    public ViewRef(Ref ref, ViewRefType type) {
        // isDefault is true only for a Branch whose getIsDefault() is true; tags and other refs
        // get false.
        this(ref.getId(), ref.getDisplayId(), ref instanceof Branch && ((Branch) ref).getIsDefault());

        put("type", type);
        put("latestCommit", ref.getLatestCommit());
    }

    public ViewRef(String id, String displayId, Boolean isDefault) {
        put("id", id);
        put("displayId", displayId);
        put("isDefault", isDefault);
    }

    public String getId() {
        return (String) get("id");
    }

    public String getDisplayId() {
        return (String) get("displayId");
    }

    public boolean isDefault() {
        return (Boolean) get("isDefault");
    }

    public ViewRefType getType() {
        return (ViewRefType) get("type");
    }

    public String getLatestChangeset() {
        return (String) get("latestCommit");
    }
}
