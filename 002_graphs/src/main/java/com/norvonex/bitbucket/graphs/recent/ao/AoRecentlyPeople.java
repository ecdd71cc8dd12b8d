/*
 * Active Objects entity for one view record in GRAPHS_VIEWED_USERS: which viewer saw which person
 * and when.
 */
package com.norvonex.bitbucket.graphs.recent.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("GRAPHS_VIEWED_USERS")
public interface AoRecentlyPeople extends Entity {

    String VIEWER_ID_COLUMN = "VIEWER_ID";
    String PEOPLE_ID_COLUMN = "PEOPLE_ID";
    String TIME_COLUMN = "TIME";

    @Indexed
    public Integer getViewerId();

    public void setViewerId(Integer viewerId);

    @Indexed
    public Integer getPeopleId();

    public void setPeopleId(Integer peopleId);

    /**
     * Epoch milliseconds, which RecentlyPeopleDao uses for newest-first ordering.
     */
    public Long getTime();

    public void setTime(Long time);

}
