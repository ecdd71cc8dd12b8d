/*
 * Stores and queries indexed commits. Writes, which add a batch or delete a repository's commits,
 * run in SAL transactions through the commits DAO. Reads count commits, fetch commits by hash,
 * build a user's per-day contribution map, or stream a graph's rows to a callback. For graphs,
 * each supported graph type maps to a function that turns a list of repository ids into a query,
 * and rows pass through a decorator that carries the ref head when one is given.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.entity.GraphType;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivity;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionsActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.manager.ActivitiesService;
import com.norvonex.bitbucket.graphs.manager.CommitsHelper;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.output.StreamingCallback;
import com.norvonex.bitbucket.graphs.util.CommitsUtil;
import com.norvonex.bitbucket.graphs.util.QueryProviderUtil;
import com.norvonex.bitbucket.graphs.util.RefDecorator;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsService {

    private static final Logger log = LoggerFactory.getLogger(GraphsService.class);

    private TransactionTemplate transactionTemplate;
    private CommitsDao commitsDao;
    private ActivitiesService activitiesService;
    private CommitsHelper commitsHelper;
    private Map<GraphType, Function<List<Integer>, Query>> queryProviders;
    private DateTimeService dateTimeService;

    public GraphsService(
            TransactionTemplate transactionTemplate,
            CommitsDao commitsDao,
            ActivitiesService activitiesService,
            CommitsHelper commitsHelper,
            DateTimeService dateTimeService
    ) {
        this.transactionTemplate = transactionTemplate;
        this.commitsDao = commitsDao;
        this.activitiesService = activitiesService;
        this.commitsHelper = commitsHelper;
        this.dateTimeService = dateTimeService;
        // PUNCHCARD and REPOSITORY share one query; a graph type missing from this map makes
        // getQuery fail with a NullPointerException.
        this.queryProviders = ImmutableMap.of(
                GraphType.REPO_ACTIVITY, QueryProviderUtil::repoActivityQueryProvider,
                GraphType.PUNCHCARD, QueryProviderUtil::repositoryViewQueryProvider,
                GraphType.COMMIT_ACTIVITY, QueryProviderUtil::commitActivityQueryProvider,
                GraphType.REPOSITORY, QueryProviderUtil::repositoryViewQueryProvider
        );
    }

    public void addCommits(Repository repository, Commits commits) {
        transactionTemplate.execute(() -> {
            // The whole batch is written within one transaction.
            commitsDao.addCommits(repository, commits);
            return null;
        });
    }

    public void deleteCommits(Repository repository) {
        transactionTemplate.execute(() -> {
            commitsDao.deleteCommits(repository);
            return null;
        });
    }

    /**
     * The scheduler treats zero as never indexed and schedules a full index.
     */
    public int getIndexedCommits(Repository repository) {
        Query query = AoUtils.newQuery().where("REPOSITORY_ID = ?", repository.getId());
        Integer count = commitsDao.getCommitsCount(query);
        log.warn("Repository {} contains {} commits", repository, count);
        return count;
    }

    public Map<LocalDate, List<ContributionActivity>> getUserActivity(ApplicationUser user) {
        // Read from the inside out: the user's stored contributor, that contributor's commits,
        // minus commits from forks, minus merges, then combined with the user's pull requests.
        return new ContributionsActivity.Builder(dateTimeService)
                .commits(
                        CommitsUtil.excludeMerges(
                                commitsHelper
                                        .excludeForksCommits(
                                                activitiesService
                                                        .getCommits(commitsDao.getAoContributor(user))
                                        )
                        )
                ).pullRequests(
                        activitiesService.getPullRequests(user)
                )
                .build();
    }

    public List<AoCommit> getCommitsById(Repository repository, Set<String> ids) {
        // Parameter order must match the placeholders: the repository id binds the first ?, then
        // one ? per id in set iteration order, e.g. ids {a, b} bind as [repoId, a, b].
        List<Object> params = Lists.newArrayList();
        params.add(repository.getId());
        params.addAll(ids);
        Query query = AoUtils.newQuery("ID", "REPOSITORY_ID", "HASH_ID", "PARENT_HASH_IDS")
                .where(
                        "REPOSITORY_ID = ? AND HASH_ID IN (" + com.norvonex.bitbucket.graphs.util.AoUtils.placeholders(ids) + ")",
                        params.toArray()
                );
        return commitsDao.getDistinctCommits(query);
    }

    public void streamGraph(GraphType graph, List<Repository> repositories, Optional<Ref> refOpt, StreamingCallback callback) {
        // onStart and onEnd are called even when no query is built, so the callback sees a
        // complete, possibly empty stream.
        callback.onStart();
        getQuery(graph, repositories).ifPresent(query -> {
            // With a ref, the decorator is given the ref's latest commit hash; without one, it
            // wraps the callback alone.
            Consumer<AoCommit> consumer = refOpt.map(Ref::getLatestCommit)
                    .map(head -> RefDecorator.of(head, callback))
                    .orElse(RefDecorator.of(callback));
            commitsDao.streamCommits(query, consumer);
        });
        callback.onEnd();
    }

    private Optional<Query> getQuery(GraphType graph, List<Repository> repositories) {
        // A single repository is queried even when it is a fork.
        if (repositories.size() == 1) {
            return Optional.of(queryProviders.get(graph).apply(Lists.newArrayList(repositories.get(0).getId())));
        }
        // With several repositories, forks are dropped; e.g. [main, fork] queries main only, and a
        // list of only forks, or an empty list, yields no query.
        List<Integer> ids = repositories.stream().filter(it -> !it.isFork()).map(Repository::getId).collect(Collectors.toList());
        return ids.isEmpty() ? Optional.empty() : Optional.of(queryProviders.get(graph).apply(ids));

    }
}
