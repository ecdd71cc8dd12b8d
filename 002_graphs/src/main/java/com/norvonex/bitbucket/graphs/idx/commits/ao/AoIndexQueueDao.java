/*
 * Writes, finds, counts and deletes rows of the indexing queue table through ActiveObjects. Both
 * schedule methods stamp a ticket with the trimmed id of the cluster node that scheduled it and
 * the current time in epoch milliseconds; they differ only in whether the ref and hash columns are
 * filled. Callers build the Query for getTicket and count, so filtering and order are theirs to
 * choose. removeTicket deletes by the ticket's id and then flushes.
 */
package com.norvonex.bitbucket.graphs.idx.commits.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.norvonex.bitbucket.graphs.idx.commits.QueueTicket;
import com.norvonex.bitbucket.graphs.idx.commits.QueueTicketType;
import com.norvonex.bitbucket.graphs.util.AoUtils;

import java.util.Arrays;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class AoIndexQueueDao extends AbstractAoDao {

    public AoIndexQueueDao(ActiveObjects ao) {
        super(ao);
    }

    /**
     * A ticket for the whole repository; it has no ref and no hashes.
     */
    public AoIndexQueueTicket schedule(Repository repository, QueueTicketType type, ClusterNode node) {
        // Ref and hash columns are not passed, so they stay null, which is what marks a
        // whole-repository ticket.
        return ao.create(AoIndexQueueTicket.class,
                new DBParam(AoIndexQueueTicket.REPOSITORY_ID_COLUMN, repository.getId()),
                new DBParam(AoIndexQueueTicket.TYPE_COLUMN, type.getId()),
                new DBParam(AoIndexQueueTicket.SOURCE_NODE_ID_COLUMN, AoUtils.trim(node.getId())),
                new DBParam(AoIndexQueueTicket.SCHEDULE_TIME_COLUMN, System.currentTimeMillis()));
    }

    /**
     * A ticket for the commits that the ref change brought, from its from hash to its to hash.
     */
    public AoIndexQueueTicket schedule(Repository repository, RefChange refChange, QueueTicketType type, ClusterNode node) {
        // The ref id is stored through AoUtils.abbreviateRef, while both hashes are stored as the
        // ref change gives them.
        return ao.create(AoIndexQueueTicket.class,
                new DBParam(AoIndexQueueTicket.REPOSITORY_ID_COLUMN, repository.getId()),
                new DBParam(AoIndexQueueTicket.TYPE_COLUMN, type.getId()),
                new DBParam(AoIndexQueueTicket.REF_ID_COLUMN, AoUtils.abbreviateRef(refChange.getRef().getId())),
                new DBParam(AoIndexQueueTicket.FROM_HASH_COLUMN, refChange.getFromHash()),
                new DBParam(AoIndexQueueTicket.TO_HASH_COLUMN, refChange.getToHash()),
                new DBParam(AoIndexQueueTicket.SOURCE_NODE_ID_COLUMN, AoUtils.trim(node.getId())),
                new DBParam(AoIndexQueueTicket.SCHEDULE_TIME_COLUMN, System.currentTimeMillis()));
    }

    /**
     * The first matching ticket, or empty when none matches.
     */
    public Optional<AoIndexQueueTicket> getTicket(Query query) {
        // The first row in the query's own order; with no order clause, which ticket comes first
        // is left to the database.
        return Arrays.stream(ao.find(AoIndexQueueTicket.class, query)).findFirst();
    }

    public Integer count(Query query) {
        return ao.count(AoIndexQueueTicket.class, query);
    }

    /**
     * Nothing happens when the ticket's row is already gone.
     */
    public void removeTicket(QueueTicket ticket) {
        ao.deleteWithSQL(AoIndexQueueTicket.class, AoIndexQueueTicket.ID_COLUMN + " = ?", ticket.getId());
        // deleteWithSQL bypasses the ActiveObjects entity cache, so flushAll drops cached values
        // that could still show the removed ticket.
        ao.flushAll();
    }
}
