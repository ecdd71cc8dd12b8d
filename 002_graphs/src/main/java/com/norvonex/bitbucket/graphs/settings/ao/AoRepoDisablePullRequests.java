/*
 * Active Objects table holding one boolean per repository id; the upgrade task copies each of its
 * rows into the property table.
 */
package com.norvonex.bitbucket.graphs.settings.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("GRAPHS_DISABLE_PRS")
public interface AoRepoDisablePullRequests extends Entity {
    String REPO_ID_COLUMN = "REPO_ID";
    String VALUE_COLUMN = "VALUE";

    @Indexed
    Integer getRepoId();
    void setRepoId(Integer repoId);

    Boolean getValue();
    void setValue(Boolean value);
}
