/*
 * Gathers activity data for the graphs views. It resolves stored pull request ids and commit
 * hashes, grouped by repository id, into live Bitbucket objects, and it lists a contributor's
 * recent commits from the commit index. Both resolve methods return lazy streams, and a repository
 * id that cannot be resolved contributes nothing. Commit lookup first widens one contributor id
 * into the ids of all of that contributor's aliases, then queries the index for the past year.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.ChangesetsRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.ContributorsIdsHelper;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.util.AoUtils;
import com.norvonex.bitbucket.graphs.util.PagesUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class ActivitiesService {
    private CommitsDao commitsDao;
    private ContributorsIdsHelper idsHelper;
    private PullRequestHelper pullRequestHelper;
    private RepositoryHelper repositoryHelper;
    private CommitService commitService;
    private DateTimeService dateTimeService;

    public ActivitiesService(CommitsDao commitsDao, ContributorsIdsHelper idsHelper,
                             PullRequestHelper pullRequestHelper, RepositoryHelper repositoryHelper,
                             CommitService commitService, DateTimeService dateTimeService) {
        this.commitsDao = commitsDao;
        this.idsHelper = idsHelper;
        this.pullRequestHelper = pullRequestHelper;
        this.repositoryHelper = repositoryHelper;
        this.commitService = commitService;
        this.dateTimeService = dateTimeService;
    }

    public List<AoPullRequest> getPullRequests(ApplicationUser user) {
        return pullRequestHelper.findPullRequests(user);
    }

    /**
     * The map key is a repository id and the value holds the pull request ids in that repository.
     * Entries whose repository is not found yield an empty stream, so the result may have fewer
     * items than the ids passed in.
     */
    public Stream<PullRequest> resolvePullRequests(Map<Integer, List<Long>> ids) {
        return ids.entrySet().stream().flatMap(e ->
                repositoryHelper.getRepository(e.getKey())
                        .map(repo -> pullRequestHelper.getPullRequests(repo.getId(), e.getValue()))
                        .orElseGet(Stream::empty));
    }

    /**
     * Builds one changeset request per repository. ignoreMissing makes unknown hashes skipped
     * instead of failing, and each commit carries at most 1000 changes. The pages of each request
     * are flattened into the single result stream.
     */
    public Stream<Changeset> resolveChangesets(Map<Integer, List<String>> hashes) {
        return hashes.entrySet().stream().flatMap(e ->
                repositoryHelper.getRepository(e.getKey())
                        .map(repo -> new ChangesetsRequest.Builder(repo)
                                .commitIds(e.getValue())
                                .ignoreMissing(true)
                                .maxChangesPerCommit(1000).build())
                        .map(request -> PagesUtils.streamPages(p -> commitService.getChangesets(request, p)))
                        .orElseGet(Stream::empty));
    }

    /**
     * Uses the contributor's own id plus the ids of every alias that resolveIds links to it. The
     * parameter list must line up with the where clause: the cutoff from a year ago comes first,
     * then the ids in the same set order that placeholders receives. Results are newest first.
     */
    public List<AoCommit> getCommits(AoContributor contributor) {
        Set<Integer>ids = Sets.newHashSet(Iterables.concat(idsHelper.resolveIds(Sets.newHashSet(contributor.getID()))));
        List<Object> params = Lists.newArrayList();
        params.add(dateTimeService.toYearAgoMilli());
        params.addAll(ids);
        return commitsDao.getDistinctCommits(com.atlassian.bitbucket.ao.AoUtils.newQuery("ID", "REPOSITORY_ID", "HASH_ID", "PARENT_HASH_IDS", "DATE", "CONTRIBUTOR_ID")
                .where("DATE > ? AND CONTRIBUTOR_ID IN (" + AoUtils.placeholders(ids) + ")", params.toArray())
                .order("DATE DESC"));
    }
}
