/*
 * Writes Bitbucket pull requests into the plugin's stored table through the DAO, and reads back
 * what is already stored. Single pull request writes take a per-pull-request lock and then open a
 * transaction, so events and the catch-up job don't write the same row at once. Repository-wide
 * and single deletes use only a transaction. The stored-row lookup and the latest updated date
 * feed the job that decides which pull requests to index or reindex.
 */
package com.norvonex.bitbucket.graphs.idx.pull;

import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.concurrent.PullRequestLock;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.idx.pull.ao.GraphsPullRequestsDao;

import java.util.Date;
import java.util.Optional;

import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRequestsIndexer {

    public static final Logger log = LoggerFactory.getLogger(PullRequestsIndexer.class);
    private GraphsPullRequestsDao pullRequestsDao;
    private TransactionTemplate transactionTemplate;
    private PullRequestLock lock;

    public PullRequestsIndexer(GraphsPullRequestsDao pullRequestsDao,
                               TransactionTemplate transactionTemplate,
                               LockService lockService) {
        this.pullRequestsDao = pullRequestsDao;
        this.transactionTemplate = transactionTemplate;
        // The lock name is built from this class name, so all instances of this class use the same
        // lock namespace.
        lock = lockService.getPullRequestLock(getClass().getName() + ":PrLock");
    }

    public void index(PullRequest pullRequest) {
        log.debug("PR index, start #{}", pullRequest.getId());
        // The lock is taken before the transaction opens, so a second writer for the same pull
        // request waits outside any transaction. The transaction's return value (null here) is
        // passed back out through the lock.
        lock.withLock(pullRequest, () -> {
            log.debug("PR index, start lock #{}", pullRequest.getId());
            Object o = transactionTemplate.execute(() -> {
                log.debug("PR index, start transaction #{}", pullRequest.getId());
                pullRequestsDao.addOrUpdatePullRequest(pullRequest);
                log.debug("PR index, end transaction #{}", pullRequest.getId());
                return null;
            });
            log.debug("PR index, end lock  #{}", pullRequest.getId());
            return o;
        });


        log.debug("PR index, end #{}", pullRequest.getId());
    }

    /**
     * Updates the row whose internal id is given, under the same lock and transaction order as
     * index.
     */
    public void reindex(Integer internalId, PullRequest pullRequest) {
        lock.withLock(pullRequest, () -> transactionTemplate.execute(() -> {
            pullRequestsDao.updatePullRequest(internalId, pullRequest);
            return null;
        }));
    }

    public void deletePullRequests(Repository repository) {
        transactionTemplate.execute(() -> {
            pullRequestsDao.deletePullRequests(repository);
            return null;
        });
    }

    public IndexedPullRequests getIndexedPullRequests() {
        IndexedPullRequests indexed = new IndexedPullRequests();
        // Loads only the three columns that the lookup key and row id need, not whole rows.
        Query query = AoUtils
                .newQuery("ID", "PR_ID", "REPOSITORY_TO_ID");
        pullRequestsDao.streamPullRequests(query, indexed::put);
        return indexed;
    }

    /**
     * Empty when the DAO returns no latest stored pull request; the job then lets every pull
     * request through its date filter.
     */
    public Optional<Date> getLatestIndexedDate() {
        return pullRequestsDao.getLatestIndexedPullRequest()
                .map(AoPullRequest::getDateUpdated)
                .map(Date::new);
    }

    public void deletePullRequest(PullRequest pullRequest) {
        transactionTemplate.execute(() -> {
            pullRequestsDao.deletePullRequest(pullRequest);
            return null;
        });
    }
}
