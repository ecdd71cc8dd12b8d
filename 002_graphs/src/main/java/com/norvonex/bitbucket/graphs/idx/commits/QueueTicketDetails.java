/*
 * Read-only view of a loaded queue ticket row, used by the indexing job to choose between a full
 * index and a ref-range index.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.norvonex.bitbucket.graphs.idx.commits.ao.AoIndexQueueTicket;

public class QueueTicketDetails {

    private AoIndexQueueTicket ticket;

    public QueueTicketDetails(AoIndexQueueTicket ticket) {
        this.ticket = ticket;
    }

    public Integer getRepositoryId() {
        return ticket.getRepositoryId();
    }

    public String getRefId() {
        return ticket.getRefId();
    }

    public String getFromHash() {
        return ticket.getFromHash();
    }

    public String getToHash() {
        return ticket.getToHash();
    }

    public boolean isRepositoryIndexRequired() {
        // The stored type is compared by enum id, so a row whose type matches neither id is
        // neither kind, and the job skips indexing it.
        return QueueTicketType.REPOSITORY.getId().equals(ticket.getType());
    }

    public boolean isRefChangeIndexRequired() {
        return QueueTicketType.REF_CHANGE.getId().equals(ticket.getType());
    }

    public String getSourceNodeId() {
        return ticket.getSourceNodeId();
    }

    @Override
    public String toString() {
        return "QueueTicketDetails {"
                + "repositoryId = " + getRepositoryId()
                + ", refId = " + getRefId()
                + ", fromHash = " + getFromHash()
                + ", toHash = " + getToHash()
                + ", repositoryIndexRequired = " + isRepositoryIndexRequired()
                + ", refChangeIndexRequired = " + isRefChangeIndexRequired()
                + ", sourceNodeId = " + getSourceNodeId() + "}";
    }
}
