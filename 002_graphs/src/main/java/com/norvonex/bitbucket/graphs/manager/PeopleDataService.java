/*
 * Produces last-month per-day statistics of commits and of pull requests, both keyed by
 * contributor id so the two series line up. Commits come from CommitsDao with merge commits left
 * out. Pull-request counts arrive keyed by ApplicationUser and are re-keyed through each user's
 * AoContributor row.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.util.Statistics;

import java.util.Map;
import java.util.function.Consumer;

public class PeopleDataService {
    private CommitsDao commitsDao;
    private PullRequestHelper pullRequestHelper;
    private CommitsHelper commitsHelper;
    private DateTimeService dateTimeService;

    public PeopleDataService(CommitsDao commitsDao,
                             PullRequestHelper pullRequestHelper,
                             CommitsHelper commitsHelper,
                             DateTimeService dateTimeService) {
        this.commitsDao = commitsDao;
        this.pullRequestHelper = pullRequestHelper;
        this.commitsHelper = commitsHelper;
        this.dateTimeService = dateTimeService;
    }

    public Statistics<Integer> getCommitsStatistics() {
        Statistics<Integer> statistics = new Statistics<>();
        // Only commits that computeIfOriginCommit passes on reach the lambda, which records the
        // contributor id under the commit's local date.
        Consumer<AoCommit> consumer = commitsHelper.computeIfOriginCommit(commit -> statistics.put(dateTimeService.toLocalDate(commit.getDate()), commit.getContributorId()));
        commitsDao.notMergeCommitsLastMonth(consumer);
        return statistics;
    }

    public Statistics<Integer> getPullRequestsStatistics() {
        Statistics<ApplicationUser> statistics = pullRequestHelper.getPullRequestsStatistics();
        Map<ApplicationUser, AoContributor> authors = commitsDao.getAoContributors(statistics.keySet());
        // Every user in the statistics needs an entry in authors; for a user without one, get
        // returns null and getID throws NullPointerException.
        return statistics.transform(user -> authors.get(user).getID());
    }
}
