/*
 * Ticket kinds are persisted by numeric id in the TYPE column; changing an id stops existing rows
 * from matching.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

public enum QueueTicketType {

    REPOSITORY(0),
    REF_CHANGE(1);

    private Integer id;

    QueueTicketType(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
