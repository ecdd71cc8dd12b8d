/*
 * Turns a list of MinimalActivity references into full, sorted activity views. The builder groups
 * the references by type and then by repository. ActivitiesService resolves the commit hashes and
 * pull request ids into Bitbucket objects. Each object is then wrapped in a CommitActivityView or
 * PullRequestActivityView, whose author comes from a WatchingMinimalActivities built from the same
 * list. The result is one list in natural order.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.util.DateFormatter;
import com.norvonex.bitbucket.graphs.entity.GraphView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.changeset.CommitActivityView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.pull.PullRequestActivityView;
import com.norvonex.bitbucket.graphs.manager.ActivitiesService;
import com.norvonex.bitbucket.graphs.manager.AvatarHelper;
import com.norvonex.bitbucket.graphs.util.WatchingMinimalActivities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ContributionsActivityView implements GraphView {

    public static class Builder {
        private DateFormatter dateFormatter;
        private AvatarHelper avatarHelper;
        private MarkupService markupService;

        private ActivitiesService activitiesService;

        private List<MinimalActivity> activities;

        public Builder(DateFormatter dateFormatter, AvatarHelper avatarHelper, MarkupService markupService, ActivitiesService activitiesService) {
            this.dateFormatter = dateFormatter;
            this.avatarHelper = avatarHelper;
            this.markupService = markupService;
            this.activitiesService = activitiesService;
        }

        public Builder activities(List<MinimalActivity> activities) {
            this.activities = activities;
            return this;
        }

        /**
         * activities must be set before build, since it is streamed and wrapped straight away.
         */
        public List<ContributionActivityView> build() {
            final WatchingMinimalActivities watching = WatchingMinimalActivities.of(activities);
            // Example: (CHANGESET, repo 1, "abc"), (PULL_REQUEST, repo 1, "7") and (PULL_REQUEST,
            // repo 2, "12") give CHANGESET {1: ["abc"]} and PULL_REQUEST {1: ["7"], 2: ["12"]}.
            final Map<ActivityType, Map<Integer, List<String>>> byType = activities
                    .stream()
                    .collect(Collectors.groupingBy(
                            MinimalActivity::getType, Collectors.groupingBy(MinimalActivity::getRepoId, Collectors.mapping(MinimalActivity::getKey, Collectors.toList())))
                    );
            // A type with no entries falls back to an empty map, so its resolver is still called,
            // with no ids.
            final Map<Integer, List<String>> commits = byType.getOrDefault(ActivityType.CHANGESET, Collections.emptyMap());
            // Pull request keys are parsed to Long, so a non-numeric key makes Long.parseLong
            // throw NumberFormatException; commit keys stay as hash strings.
            final Map<Integer, List<Long>> pullRequests = byType.getOrDefault(ActivityType.PULL_REQUEST, Collections.emptyMap())
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e -> e.getValue()
                                    .stream()
                                    .map(Long::parseLong)
                                    .collect(Collectors.toList())
                    ));

            // Commit and pull request views are merged and then sorted by the views' own
            // compareTo, so the order does not follow the order of the input list.
            return Stream.concat(getCommitViews(commits, watching::getAuthor), getPullRequestViews(pullRequests, watching::getAuthor))
                    .sorted()
                    .collect(Collectors.toList());
        }

        /**
         * ids maps a repository id to pull request ids; mapper picks the author id for each
         * resolved pull request.
         */
        private Stream<ContributionActivityView> getPullRequestViews(Map<Integer, List<Long>> ids, Function<PullRequest, Integer> mapper) {
            return activitiesService.resolvePullRequests(ids).map(pullRequest -> new PullRequestActivityView.Builder(dateFormatter, avatarHelper, markupService)
                    .author(mapper.apply(pullRequest))
                    .pullRequest(pullRequest)
                    .build());
        }

        /**
         * hashes maps a repository id to commit hashes; only changesets the service resolves
         * produce views.
         */
        private Stream<ContributionActivityView> getCommitViews(Map<Integer, List<String>> hashes, Function<Changeset, Integer> mapper) {
            return activitiesService.resolveChangesets(hashes)
                    .map(changeset -> new CommitActivityView.Builder(dateFormatter, markupService)
                            .author(mapper.apply(changeset))
                            .changeset(changeset)
                            .build()
                    );
        }
    }

}
