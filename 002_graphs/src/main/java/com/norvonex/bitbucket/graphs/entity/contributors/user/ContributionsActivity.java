/*
 * Turns stored commits and pull requests into a map of activities by day. The builder takes a
 * time-zone service and both lists. Its build method wraps each commit as a ChangesetActivity and
 * each pull request as a PullRequestActivity, then groups them all by calendar date in that zone.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.norvonex.bitbucket.graphs.entity.contributors.user.changeset.ChangesetActivity;
import com.norvonex.bitbucket.graphs.entity.contributors.user.pull.PullRequestActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ContributionsActivity {
    public static class Builder {
        private DateTimeService dateTimeService;

        private List<AoCommit> commits;

        private List<AoPullRequest> pullRequests;

        public Builder(DateTimeService dateTimeService) {
            this.dateTimeService = dateTimeService;
        }

        public Builder commits(List<AoCommit> commits) {
            this.commits = commits;
            return this;
        }

        public Builder pullRequests(List<AoPullRequest> pullRequests) {
            this.pullRequests = pullRequests;
            return this;
        }

        /**
         * Both commits and pullRequests must be set first, because build streams them directly.
         * Days with no activity get no key in the result.
         */
        public Map<LocalDate, List<ContributionActivity>> build() {
            final ZoneId zoneId = dateTimeService.getTimeZone();
            // The day depends on the service time zone: epoch millis 0 falls on 1970-01-01 in UTC
            // but on 1969-12-31 in a zone behind UTC.
            Function<ContributionActivity, LocalDate> mapper = activity ->
                    Instant.ofEpochMilli(activity.getDate())
                            .atZone(zoneId)
                            .toLocalDate();

            return Stream.concat(
                    commits.stream().map(ChangesetActivity::new),
                    pullRequests.stream().map(PullRequestActivity::new)
            ).collect(Collectors.groupingBy(mapper));
        }
    }
}
