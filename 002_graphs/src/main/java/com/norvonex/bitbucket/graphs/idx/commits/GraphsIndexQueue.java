/*
 * Persists indexing requests as ticket rows and hands them to workers. schedule creates a ticket
 * tagged with the local cluster node: either a full-repository ticket, or a ref-change ticket
 * carrying the ref id and hash range. If a full-repository ticket for that repository is already
 * pending, schedule returns that ticket's id instead of creating a row. Workers read a ticket back
 * with getTicketDetails and delete it with acquireTicket before doing any work, so a second job
 * holding the same id finds nothing. Both writes run inside the SAL transaction template.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoIndexQueueDao;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoIndexQueueTicket;

import java.util.Optional;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsIndexQueue {

    private static final Logger log = LoggerFactory.getLogger(GraphsIndexQueue.class);

    private TransactionTemplate transactionTemplate;
    private AoIndexQueueDao indexDao;
    private ClusterService clusterService;

    public GraphsIndexQueue(
            TransactionTemplate transactionTemplate,
            ClusterService clusterService,
            AoIndexQueueDao indexDao
    ) {
        this.transactionTemplate = transactionTemplate;
        this.clusterService = clusterService;
        this.indexDao = indexDao;
    }

    /**
     * Returns the existing ticket id when a full-repository ticket is pending, so repeated calls
     * for one repository yield a single row; the lookup and the insert share one transaction.
     */
    public QueueTicket schedule(Repository repository) {
        return transactionTemplate.execute(() -> {
            return findTicketByRepository(repository).map(ticket -> {
                log.warn("Repository {} has been already scheduled (ticket #{})", repository, ticket.getID());
                return new QueueTicket(ticket.getID());
            }).orElseGet(() -> {
                ClusterNode node  = clusterService.getInformation().getLocalNode();
                AoIndexQueueTicket ticket = indexDao.schedule(repository, QueueTicketType.REPOSITORY, node);
                log.warn("Repository {} was scheduled for indexation (ticket #{})", repository, ticket.getID());
                return new QueueTicket(ticket.getID());
            });
        });
    }

    /**
     * Only a pending full-repository ticket suppresses this one, since that run reads every ref
     * head; pending ref-change tickets are not checked, so each update adds its own row.
     */
    public QueueTicket schedule(Repository repository, RefChange refChange) {
        return transactionTemplate.execute(() -> {
            String refId = refChange.getRef().getId();
            return findTicketByRepository(repository).map(ticket -> {
                log.warn("Repository {} has been already scheduled (ticket #{}). Ref {} is omitted", repository, ticket.getID(), refId);
                return new QueueTicket(ticket.getID());
            }).orElseGet(() -> {
                ClusterNode node  = clusterService.getInformation().getLocalNode();
                AoIndexQueueTicket ticket = indexDao.schedule(repository, refChange, QueueTicketType.REF_CHANGE, node);
                log.warn("Ref {} ({}..{}) from repository {} was scheduled for indexation (ticket #{})",
                        refId, refChange.getFromHash(), refChange.getToHash(), repository, ticket.getID());
                return new QueueTicket(ticket.getID());
            });
        });
    }

    public Optional<QueueTicketDetails> getTicketDetails(QueueTicket ticket) {
        return transactionTemplate.execute(() -> {
            // Selects every column that QueueTicketDetails reads; the result is empty once
            // acquireTicket has deleted the row.
            Query query = AoUtils
                    .newQuery("ID", "REPOSITORY_ID", "TYPE", "REF_ID", "FROM_HASH", "TO_HASH", "SOURCE_NODE_ID", "SCHEDULE_TIME")
                    .where("ID = ?", ticket.getId());
            return indexDao.getTicket(query).map(QueueTicketDetails::new);
        });
    }

    public Optional<AoIndexQueueTicket> findTicketByRepository(Repository repository) {
        // Matches only REPOSITORY-type tickets, compared by the enum's stored id, so ref-change
        // tickets are never returned here.
        Query query = AoUtils
                .newQuery("ID", "REPOSITORY_ID", "TYPE")
                .where("REPOSITORY_ID = ? AND TYPE = ?", repository.getId(), QueueTicketType.REPOSITORY.getId());
        return indexDao.getTicket(query);
    }

    public Integer countInQueue(QueueTicketType type) {
        return indexDao.count(AoUtils.newQuery("ID", "TYPE").where("TYPE = ?", type.getId()));
    }

    /**
     * Acquiring means deleting the row, so the ticket is gone before any indexing starts.
     */
    public void acquireTicket(QueueTicket ticket) {
        transactionTemplate.execute(() -> {
            indexDao.removeTicket(ticket);
            return null;
        });
    }
}
