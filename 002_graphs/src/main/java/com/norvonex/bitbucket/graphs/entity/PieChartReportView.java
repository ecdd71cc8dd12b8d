/*
 * Turns Active Objects pull requests into GraphPullRequest values for a pie chart through a nested
 * builder. The builder takes the pull requests and the field being charted. For the author or
 * reviewer field it looks up each referenced user once and replaces ids with display names; for
 * any other field it converts the pull requests unchanged. The outer class declares no members of
 * its own.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.atlassian.bitbucket.rest.RestMapEntity;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.manager.UserHelper;
import com.norvonex.bitbucket.graphs.util.AoUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PieChartReportView extends RestMapEntity {

    public static class Builder {

        private UserHelper userHelper;

        private List<AoPullRequest> pullRequests;
        private String field;
        private Function<Long, String> toDate;

        public Builder(UserHelper userHelper) {
            this.userHelper = userHelper;
            // No setter exists for toDate here, and it maps every timestamp to null, so created
            // and updated are left out of each result.
            this.toDate = (ts) -> null;
        }

        public Builder pullRequests(List<AoPullRequest> pullRequests) {
            this.pullRequests = pullRequests;
            return this;
        }

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        /**
         * pullRequests and field must be set before build is called.
         */
        public List<GraphPullRequest> build() {
            // The field match is exact and case-sensitive.
            if (field.contentEquals("AUTHOR_ID"))
                return buildAuthor();

            if (field.contentEquals("REVIEWERS_IDS"))
                return buildReviewer();

            return pullRequests
                    .stream()
                    .map(aoPullRequest -> new GraphPullRequest(aoPullRequest, toDate))
                    .collect(Collectors.toList());
        }

        private List<GraphPullRequest> buildAuthor() {
            // Collecting into a set means each author is fetched once, even when they wrote many
            // pull requests.
            Set<Integer> ids = pullRequests.stream()
                    .map(AoPullRequest::getAuthorId)
                    .collect(Collectors.toSet());

            Map<Integer, ApplicationUser> users = users(ids);
            return pullRequests
                    .stream()
                    .map(input -> {
                        GraphPullRequest pullRequest = new GraphPullRequest(input, toDate);
                        // Replaces the author id put by the constructor with a display name. Every
                        // author id must resolve to a fetched user.
                        pullRequest.put("author", users.get(input.getAuthorId()).getDisplayName());

                        return pullRequest;
                    })
                    .collect(Collectors.toList());
        }

        private List<GraphPullRequest> buildReviewer() {
            Set<Integer> ids = pullRequests
                    .stream()
                    .flatMap(input -> AoUtils.reviewersIds(input.getReviewersIds()).stream())
                    .collect(Collectors.toSet());

            Map<Integer, ApplicationUser> users = users(ids);
            return pullRequests
                    .stream()
                    .map(aoPullRequest -> {
                        // Names keep the stored reviewer order and replace the id list that the
                        // constructor put.
                        List<String> names = AoUtils.reviewersIds(aoPullRequest.getReviewersIds())
                                .stream()
                                .map(id -> users.get(id).getDisplayName())
                                .collect(Collectors.toList());

                        GraphPullRequest pullRequest = new GraphPullRequest(aoPullRequest, toDate);
                        pullRequest.put("reviewers", names);

                        return pullRequest;
                    })
                    .collect(Collectors.toList());
        }

        private Map<Integer, ApplicationUser> users(Set<Integer> ids) {
            // uniqueIndex keys users by id and throws if two users share an id. Ids with no
            // returned user are simply absent from the map.
            return Maps.uniqueIndex(userHelper.getUsers(ids), ApplicationUser::getId);
        }
    }
}
