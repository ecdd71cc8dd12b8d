/*
 * Maps one stored alias row, which links a master contributor id to a slave contributor id. Both
 * columns are indexed for lookups from either side. The column constants are reused in queries.
 */
package com.norvonex.bitbucket.graphs.aliases.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("GRAPHS_ALIASES")
public interface AoContributorAlias extends Entity {
    String MASTER_ID_COLUMN = "MASTER_ID";
    String SLAVE_ID_COLUMN = "SLAVE_ID";

    @Indexed
    Integer getMasterId();
    void setMasterId();

    @Indexed
    Integer getSlaveId();
    void setSlaveId();
}
