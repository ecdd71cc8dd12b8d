/*
 * Keeps the stored pull request table in step with Bitbucket. Pull request events are indexed as
 * they happen, repository and pull request deletions remove rows, and a one-time job catches up on
 * the rest. Spring calls afterPropertiesSet to register the event listener and job runner, and
 * destroy to remove both. When this plugin's own enable event arrives, the job is scheduled once,
 * five seconds later. It pages through pull requests newest first and sends each one updated after
 * the latest stored update to the indexer, as a reindex if a row exists or an index otherwise.
 */
package com.norvonex.bitbucket.graphs.idx.pull;

import com.atlassian.bitbucket.event.pull.PullRequestDeclinedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.event.pull.PullRequestMergedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestOpenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReopenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReviewersUpdatedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestUpdatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestOrder;
import com.atlassian.bitbucket.pull.PullRequestSearchRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventListenerRegistrar;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PullRequestsIndexingScheduler implements InitializingBean, DisposableBean {

    private final static Logger log = LoggerFactory.getLogger(PullRequestsIndexingScheduler.class);
    /**
     * The job id and runner key both include the plugin key, so they stay distinct from other
     * plugins' scheduler entries.
     */
    private static final JobId JOB_ID = JobId.of(Constants.PLUGIN_KEY + ":" + PullRequestsIndexingJob.class.getSimpleName());
    private static final JobRunnerKey JOB_RUNNER_KEY =
            JobRunnerKey.of(Constants.PLUGIN_KEY + ":" + PullRequestsIndexingScheduler.class.getSimpleName());
    private PullRequestsIndexer pullRequestsIndexer;
    private PullRequestService pullRequestService;
    private SecurityService securityService;
    private SchedulerService schedulerService;
    private EventListenerRegistrar eventListener;

    public PullRequestsIndexingScheduler(PullRequestsIndexer pullRequestsIndexer, PullRequestService pullRequestService, SecurityService securityService, SchedulerService schedulerService, EventListenerRegistrar eventListener) {
        this.pullRequestsIndexer = pullRequestsIndexer;
        this.pullRequestService = pullRequestService;
        this.securityService = securityService;
        this.schedulerService = schedulerService;
        this.eventListener = eventListener;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventListener.register(this);
        // The runner must be registered under this key before the scheduled job fires, or the
        // scheduler has nothing to run for it.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, new PullRequestsIndexingJob());
    }

    @Override
    public void destroy() throws Exception {
        eventListener.unregister(this);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    /**
     * Schedules the one-time pull request indexing job when this plugin is enabled
     */
    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent event) throws Exception {
        log.debug("onPluginEnabledEvent --> {}", event.getPlugin());
        // Enable events for every plugin arrive here; only the one whose key equals this plugin's
        // key schedules the job.
        if (event.getPlugin().getKey().equals(Constants.PLUGIN_KEY)) {
            // RUN_ONCE_PER_CLUSTER lets a single node run the job. The start time is now plus 5
            // seconds in the server's default zone, e.g. enabled at 10:00:00 gives a run at
            // 10:00:05.
            schedulerService.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.runOnce(
                            Date.from(LocalDateTime.now()
                                    .plusSeconds(5L)
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant())
                    ))
            );
            log.warn("PullRequestsIndexingJob --> scheduled()");
        }
        log.debug("onPluginEnabledEvent --> complete()");
    }

    /**
     * Declined, merged, opened, reopened, reviewer and update events all call index, which adds or
     * updates the stored row under the pull request lock.
     */
    @EventListener
    public void onPullRequestDeclined(PullRequestDeclinedEvent event) {
        log.debug("--> onPullRequestDeclined --> " + event.getPullRequest().getId());
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onPullRequestMerged(PullRequestMergedEvent event) {
        log.debug("--> onPullRequestMerged --> " + event.getPullRequest().getId());
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onPullRequestOpened(PullRequestOpenedEvent event) {
        log.debug("--> onPullRequestOpened --> " + event.getPullRequest().getId());
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onPullRequestRolesUpdated(PullRequestReviewersUpdatedEvent event) {
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onPullRequestReopenedEvent(PullRequestReopenedEvent event) {
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onPullRequestUpdatedEvent(PullRequestUpdatedEvent event) {
        pullRequestsIndexer.index(event.getPullRequest());
    }

    @EventListener
    public void onRepositoryDeletedEvent(RepositoryDeletedEvent event) {
        // Asks the DAO to remove the deleted repository's stored rows inside one transaction.
        pullRequestsIndexer.deletePullRequests(event.getRepository());
    }

    @EventListener
    public void onPullRequestDeletedEvent(PullRequestEvent event) {
        // The listener takes any PullRequestEvent and acts only when the runtime class name
        // matches the deletion event, so that class is never referenced at compile time. Other
        // pull request events do nothing here.
        if ("com.atlassian.bitbucket.event.pull.PullRequestDeletedEvent".equals(event.getClass().getName())) {
            pullRequestsIndexer.deletePullRequest(event.getPullRequest());
        }
    }

    /**
     * Scheduler job that brings the stored table up to date. It runs its search under an elevated
     * REPO_READ permission so that pull requests can be read from the job's thread.
     */
    private class PullRequestsIndexingJob implements JobRunner {

        @Nullable
        @Override
        public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {

            log.warn(PullRequestsIndexingJob.class.getSimpleName() + " --> start()");
            securityService.withPermission(Permission.REPO_READ, "Reading pull requests").call(() -> {
                // The latest stored date and the row lookup are both read once before paging. Rows
                // written during this run therefore change neither the filter nor the
                // index-versus-reindex choice.
                Optional<Date> indexedDate = pullRequestsIndexer.getLatestIndexedDate();
                IndexedPullRequests indexed = pullRequestsIndexer.getIndexedPullRequests();
                PullRequestSearchRequest searchRequest = new PullRequestSearchRequest.Builder()
                        .order(PullRequestOrder.NEWEST)
                        .build();
                // Starts at offset 0 with pages of up to 100 pull requests.
                PageRequest pageRequest = PageUtils.newRequest(0, 100);
                do {
                    Page<PullRequest> page = pullRequestService.search(searchRequest, pageRequest);
                    // With no stored date, every pull request passes. Otherwise only those updated
                    // strictly after it pass, e.g. a latest stored 09:00 keeps one updated at
                    // 09:01 and drops one updated at 09:00.
                    List<PullRequest> pullRequests = page.stream()
                            .filter(pr -> !indexedDate.isPresent() || indexedDate
                                    .filter(date -> pr.getUpdatedDate().after(date))
                                    .isPresent())
                            .collect(Collectors.toList());
                    pullRequests.forEach(pullRequest -> {
                        // Pull requests that already have a row are written to their known row id.
                        // The rest go through index, which lets the DAO add or update.
                        if (indexed.has(pullRequest)) {
                            pullRequestsIndexer.reindex(indexed.getIndex(pullRequest), pullRequest);
                        } else {
                            pullRequestsIndexer.index(pullRequest);
                        }
                    });
                    // Paging stops when a page keeps no pull request after filtering, or when
                    // getNextPageRequest gives null, which the loop condition relies on.
                    pageRequest = pullRequests.isEmpty() ? null : page.getNextPageRequest();
                } while (pageRequest != null);
                return null;
            });
            log.warn(PullRequestsIndexingJob.class.getSimpleName() + " --> complete()");
            // Reports success whenever the pass returns normally; an exception from the pass
            // leaves before this line.
            return JobRunnerResponse.success();
        }
    }
}
