/*
 * Queries the indexed pull-request rows through GraphsPullRequestsDao and turns selected ones into
 * Bitbucket PullRequest objects. The three finders share one column list and the
 * newest-updated-first order. They differ only in the WHERE clause: by author, by target
 * repository with an optional target branch, or by a set of target repositories, the last two
 * limited to the past year. getPullRequestsStatistics counts last month's pull requests per author
 * and day.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequest;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.idx.pull.ao.GraphsPullRequestsDao;
import com.norvonex.bitbucket.graphs.util.RepositoryUtils;
import com.norvonex.bitbucket.graphs.util.Statistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.java.ao.Query;

public class PullRequestHelper {
    private SecurityService securityService;
    private PullRequestService pullRequestService;
    private PermissionService permissionService;
    private GraphsPullRequestsDao dao;
    private UserHelper userHelper;
    private DateTimeService dateTimeService;

    public PullRequestHelper(SecurityService securityService,
                             PullRequestService pullRequestService,
                             PermissionService permissionService,
                             GraphsPullRequestsDao dao,
                             UserHelper userHelper,
                             DateTimeService dateTimeService) {
        this.securityService = securityService;
        this.pullRequestService = pullRequestService;
        this.permissionService = permissionService;
        this.dao = dao;
        this.userHelper = userHelper;
        this.dateTimeService = dateTimeService;
    }

    /**
     * Authors without LICENSED_USER get an empty list and no query is run.
     */
    public List<AoPullRequest> findPullRequests(ApplicationUser author) {
        if (!permissionService.hasGlobalPermission(author, Permission.LICENSED_USER)) {
            return Lists.newArrayList();
        }
        Query query = AoUtils.newQuery("ID", "PR_ID", "AUTHOR_ID", "REPOSITORY_TO_ID", "STATE_ID", "DATE_CREATED", "DATE_UPDATED")
                .where("AUTHOR_ID = ?", author.getId())
                .order("DATE_UPDATED DESC");
        return dao.getPullRequests(query);
    }

    /**
     * Parameters must stay in placeholder order: repository id, the year-ago cutoff, then the ref
     * id only when a ref is given. A null ref matches pull requests to any branch.
     */
    public List<AoPullRequest> findPullRequests(Repository repository, @Nullable Ref ref) {
        String clause = "REPOSITORY_TO_ID = ? AND DATE_CREATED > ?";
        List<Object> params = Lists.newArrayList();
        params.add(repository.getId());
        params.add(dateTimeService.toYearAgoMilli());

        if (ref != null) {
            clause += " AND " + AoPullRequest.TO_BRANCH_COLUMN + " = ?";
            params.add(ref.getId());
        }

        Query query = AoUtils.newQuery("ID", "PR_ID", "AUTHOR_ID", "REPOSITORY_TO_ID", "STATE_ID", "DATE_CREATED", "DATE_UPDATED")
                .where(clause, params.toArray())
                .order("DATE_UPDATED DESC");
        return dao.getPullRequests(query);
    }

    /**
     * The repository ids are added before the cutoff so that they bind to the placeholders inside
     * IN (...) and the cutoff binds to the final ?. The plugin's AoUtils is fully qualified
     * because Bitbucket's AoUtils is imported under the same simple name.
     */
    public List<AoPullRequest> findPullRequests(List<Repository> repositories) {
        List<Object> params = Lists.newArrayList();
        params.addAll(RepositoryUtils.toIds(repositories));
        params.add(dateTimeService.toYearAgoMilli());
        Query query = AoUtils.newQuery("ID", "PR_ID", "AUTHOR_ID", "REPOSITORY_TO_ID", "STATE_ID", "DATE_CREATED", "DATE_UPDATED")
                .where("REPOSITORY_TO_ID IN (" + com.norvonex.bitbucket.graphs.util.AoUtils.placeholders(repositories) + ") AND " + AoPullRequest.DATE_CREATED_COLUMN + " > ?", params.toArray())
                .order("DATE_UPDATED DESC");
        return dao.getPullRequests(query);
    }

    /**
     * Collecting to a list inside call makes every getById run while REPO_READ is in effect.
     * Returning the lazy stream directly would defer the lookups until after withPermission's
     * scope ends.
     */
    public Stream<PullRequest> getPullRequests(Integer repoId, Collection<Long> ids) {
        return securityService.withPermission(Permission.REPO_READ, "Getting pull-requests from repo")
                .call(() -> ids.stream()
                        .map(id -> pullRequestService.getById(repoId, id))
                        .collect(Collectors.toList())
                        .stream());
    }

    /**
     * Uses the same escalation as getPullRequests, with one getById per report entry, in input
     * order.
     */
    public List<PullRequest> toPullRequests(List<ReportPullRequest> requests) {
        return securityService.withPermission(Permission.REPO_READ, "Getting pull-requests")
                .call(() -> requests.stream()
                        .map(pr -> pullRequestService.getById(pr.getRepoId(), pr.getId()))
                        .collect(Collectors.toList()));
    }

    /**
     * Only ID, DATE_CREATED and AUTHOR_ID are fetched. Rows are streamed into per-day author-id
     * counts, then all author ids are resolved in one batched lookup, and the statistics are
     * re-keyed from id to user.
     */
    public Statistics<ApplicationUser> getPullRequestsStatistics() {
        Statistics<Integer> statistics = new Statistics<>();
        Query query = AoUtils.newQuery("ID", "DATE_CREATED", "AUTHOR_ID")
                .where("DATE_CREATED > ?", dateTimeService.toMonthAgoMilli());
        dao.streamPullRequests(query, pullRequest ->
                statistics.put(dateTimeService.toLocalDate(pullRequest.getDateCreated()), pullRequest.getAuthorId())
        );
        Map<Integer, ApplicationUser> users = Maps.uniqueIndex(userHelper.getUsers(statistics.keySet()), ApplicationUser::getId);

        return statistics.transform(users::get);
    }
}
