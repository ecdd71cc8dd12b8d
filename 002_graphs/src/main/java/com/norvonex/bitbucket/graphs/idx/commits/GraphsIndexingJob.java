/*
 * Runs one queued indexing ticket on the scheduler's executor. It loads the ticket, deletes it to
 * claim it, then runs either a full index or a ref-range index depending on the ticket type.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsIndexingJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GraphsIndexingJob.class);

    private GraphsIndexingService indexingService;
    private GraphsIndexQueue indexQueue;
    private QueueTicket ticket;

    public GraphsIndexingJob(GraphsIndexingService indexingService, GraphsIndexQueue indexQueue, QueueTicket ticket) {
        this.indexingService = indexingService;
        this.indexQueue = indexQueue;
        this.ticket = ticket;
    }

    @Override
    public void run() {
        // If an earlier job for the same id already claimed the ticket, the details are empty and
        // nothing runs.
        indexQueue.getTicketDetails(ticket).ifPresent(details -> {
            indexQueue.acquireTicket(ticket);
            log.warn("Ticket #{} has been started for indexation", ticket.getId());
            try {
                if (details.isRepositoryIndexRequired()) {
                    indexingService.index(details.getRepositoryId());
                } else if (details.isRefChangeIndexRequired()) {
                    indexingService.index(details.getRepositoryId(), details.getFromHash(), details.getToHash());
                }
            } catch (Exception e) {
                log.error("Unable to index ticket " + details, e);
            }
        });
    }
}
