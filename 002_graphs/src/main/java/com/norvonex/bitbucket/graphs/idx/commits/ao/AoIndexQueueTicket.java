package com.norvonex.bitbucket.graphs.idx.commits.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * A queued indexing request. TYPE holds a QueueTicketType id. REF_ID, FROM_HASH and TO_HASH are
 * set only for REF_CHANGE tickets.
 */
@Table("GRAPHS_INDEX_QUEUE")
public interface AoIndexQueueTicket extends RawEntity<Long> {
    String ID_COLUMN = "ID";
    String REPOSITORY_ID_COLUMN = "REPOSITORY_ID";
    String TYPE_COLUMN = "TYPE";
    String REF_ID_COLUMN = "REF_ID";
    String FROM_HASH_COLUMN = "FROM_HASH";
    String TO_HASH_COLUMN = "TO_HASH";
    String SOURCE_NODE_ID_COLUMN = "SOURCE_NODE_ID";
    String SCHEDULE_TIME_COLUMN = "SCHEDULE_TIME";

    /**
     * A long key, unlike Entity's int, so QueueTicket can hold it as a Long.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey(ID_COLUMN)
    long getID();

    @Indexed
    Integer getRepositoryId();

    void setRepositoryId(Integer repositoryId);

    @Indexed
    Integer getType();

    void setType(Integer type);

    String getRefId();

    void setRefId(String refId);

    String getFromHash();

    void setFromHash(String fromHash);

    String getToHash();

    void setToHash(String toHash);

    String getSourceNodeId();

    void setSourceNodeId(String sourceNodeId);

    /**
     * Epoch milliseconds when the ticket was written.
     */
    Long getScheduleTime();

    void setScheduleTime(Long scheduleTime);
}
