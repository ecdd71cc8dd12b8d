/*
 * Identifies a queued indexing ticket by its row id.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

public class QueueTicket {

    private Long id;

    public QueueTicket(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
