/*
 * Turns platform events into indexing work. On plugin enable, repository fork and ref changes, it
 * records a ticket in the queue and submits a job for it to a single-thread executor, so jobs run
 * one at a time in submission order. Repository deletion instead removes the stored commits
 * immediately, on the event thread. The bean registers itself as an event listener after
 * construction; on destroy it unregisters and stops the executor.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryForkedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventListenerRegistrar;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.util.Constants;
import com.norvonex.bitbucket.graphs.util.IndexingPolicy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class GraphsIndexingScheduler implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(GraphsIndexingScheduler.class);

    private RepositoryHelper repositoryHelper;
    private GraphsIndexingService indexingService;
    private GraphsService graphsService;
    private GraphsIndexQueue indexQueue;
    private IndexingPolicy indexingPolicy;
    private ExecutorService executorService;
    private EventListenerRegistrar eventListener;

    public GraphsIndexingScheduler(
            RepositoryHelper repositoryHelper,
            GraphsIndexingService indexingService,
            GraphsService graphsService,
            GraphsIndexQueue indexQueue,
            IndexingPolicy indexingPolicy,
            EventListenerRegistrar eventListener
    ) {
        this.repositoryHelper = repositoryHelper;
        this.indexingService = indexingService;
        this.graphsService = graphsService;
        this.indexQueue = indexQueue;
        this.indexingPolicy = indexingPolicy;
        this.eventListener = eventListener;
        // One worker thread serialises all indexing, including the startup sweep that schedules
        // every repository.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventListener.register(this);
    }

    @Override
    public void destroy() throws Exception {
        log.warn("GraphsIndexingScheduler --> destroy --> start()");
        eventListener.unregister(this);
        // shutdownNow interrupts the running job and discards the queued ones; their ticket rows
        // stay in the queue table, because only a started job deletes its ticket.
        executorService.shutdownNow();
        log.warn("GraphsIndexingScheduler --> destroy --> stop()");
    }

    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent event) throws Exception {
        log.debug("GraphsIndexingScheduler --> onPluginEnabledEvent --> start() --> {}", event.getPlugin());
        // Plugin-enabled events fire for every plugin, so only the key in Constants.PLUGIN_KEY
        // starts the sweep.
        if (event.getPlugin().getKey().equals(Constants.PLUGIN_KEY)) {
            // The sweep itself runs on the worker thread, so the jobs it submits queue up behind
            // it.
            execute(() -> {
                log.warn("GraphsIndexingSchedulerJob --> start()");
                repositoryHelper.findRepositories().forEach(this::scheduleIndexing);
                log.warn("GraphsIndexingSchedulerJob --> stop()");
            });
        }
        log.debug("GraphsIndexingScheduler --> onPluginEnabledEvent --> stop()");
    }

    @EventListener
    public void onRefsChangedEvent(RepositoryRefsChangedEvent event) {
        log.warn("GraphsIndexingScheduler --> onRefsChangedEvent()");
        Repository repository = event.getRepository();
        // A repository with no stored commits, or one that the policy marks for reindexing, gets
        // one full index, and the individual ref changes are ignored.
        if (graphsService.getIndexedCommits(repository) == 0 || indexingPolicy.shouldReindex(event)) {
            scheduleIndexing(repository);
        } else {
            // Example: a push that adds branch X and updates branch Y schedules a full repository
            // index for X and a range index for Y; deletes and other change types schedule
            // nothing. Repeated full requests reuse the pending ticket.
            for (RefChange change : event.getRefChanges()) {
                if (RefChangeType.ADD.equals(change.getType())) {
                    scheduleIndexing(repository);
                } else if (RefChangeType.UPDATE.equals(change.getType())) {
                    scheduleIndexing(repository, change);
                }
            }
        }
    }

    @EventListener
    public void onRepositoryForkedEvent(RepositoryForkedEvent event) {
        log.warn("GraphsIndexingScheduler --> RepositoryForkedEvent()");
        scheduleIndexing(event.getRepository());
    }

    @EventListener
    public void onRepositoryDeletedEvent(RepositoryDeletedEvent event) {
        log.warn("GraphsIndexingScheduler --> RepositoryDeletedEvent()");
        // Runs directly on the event thread, not through the queue.
        graphsService.deleteCommits(event.getRepository());
    }

    private void scheduleIndexing(Repository repository) {
        QueueTicket ticket = indexQueue.schedule(repository);
        execute(new GraphsIndexingJob(indexingService, indexQueue, ticket));
    }

    private void scheduleIndexing(Repository repository, RefChange refChange) {
        QueueTicket ticket = indexQueue.schedule(repository, refChange);
        execute(new GraphsIndexingJob(indexingService, indexQueue, ticket));
    }

    /**
     * Submitting after destroy throws RejectedExecutionException; it is logged and the job
     * dropped, although for scheduleIndexing the ticket row has already been written.
     */
    private void execute(Runnable job) {
        try {
            executorService.submit(job);
        } catch (RejectedExecutionException e) {
            log.warn("Indexing request rejected: {}", job);
        }
    }
}
