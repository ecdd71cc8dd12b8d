package com.norvonex.bitbucket.graphs.idx.commits.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * A commit author as git records it. Rows are looked up by e-mail, and aliases link rows of the
 * same person.
 */
@Table("GRAPHS_CONTRIBUTORS")
public interface AoContributor extends Entity {
    String ID_COLUMN = "ID";
    String NAME_COLUMN = "NAME";
    String EMAIL_COLUMN = "EMAIL";

    String getName();

    void setName(String name);

    @Indexed
    String getEmail();

    void setEmail(String email);
}
