/*
 * Reads a user's activities per day through the graphs REST resource, as bob viewing alice, and
 * flattens each day into a set of strings so the checks ignore order. Commits are named by ids
 * from git rev-list in the test repository. A second test views people as admin and reads admin's
 * recent list, where alice, viewed twice, must appear once.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.REST;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.awaitIndexed;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.contributor;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.day;
import static com.norvonex.bitbucket.graphs.HostFixture.dir;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.git;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** A user's contributions by day for the last year; each view grows the viewer's recently viewed people. */
class UserActivitiesTest {

    /** "type key repoId authorId [state]" of each activity on DAY0 plus the given days. */
    private static Set<String> activities(JsonNode days, int day) {
        // A set, so activities compare without regard to their order in the day's array.
        Set<String> activities = new HashSet<>();
        // A missing state reads as an empty string, and trim drops the trailing space it leaves. A
        // changeset thus has four fields, while a pull request such as "PULL_REQUEST 1 1 0 MERGED"
        // has five.
        days.path(day(day)).forEach(a -> activities.add((a.get("type").asText() + " " + a.get("key").asText() + " " + a.get("repoId").asInt()
                + " " + a.get("authorId").asInt() + " " + a.path("state").asText()).trim()));
        return activities;
    }

    private static List<String> recent(String viewer) throws Exception {
        List<String> logins = new ArrayList<>();
        json(REST + "people/recent", viewer).forEach(person -> logins.add(person.get("login").asText()));
        return logins;
    }

    @Test
    void contributionsAreTheUsersCommitsAndAuthoredPullRequestsByDay() throws Exception {
        awaitIndexed();
        int alice = contributor("alice@example.com");
        // --reverse lists master's commits oldest first, so index 0 is the first commit.
        List<String> commits = git(new File(dir, "repo"), null, "rev-list", "--reverse", "master").lines().toList();
        JsonNode days = json(REST + "user/activities/alice", "bob");
        assertEquals(Set.of("CHANGESET " + commits.get(0) + " 1 " + alice, "PULL_REQUEST 1 1 0 MERGED"), activities(days, 0));
        // bob's b.txt and his pull request 2 on that day are not hers
        assertEquals(Set.of("CHANGESET " + commits.get(2) + " 1 " + alice), activities(days, 1));
        // An unknown user name answers 400; with no user the request answers 401.
        assertEquals(400, get(REST + "user/activities/nobody", "bob").statusCode());
        assertEquals(401, get(REST + "user/activities/alice", null).statusCode());
    }

    @Test
    void eachViewAddsThePersonToTheViewersRecentlyViewedPeopleOnce() throws Exception {
        // Viewing alice once must put her into admin's recent list.
        json(REST + "user/activities/alice", "admin");
        assertTrue(recent("admin").contains("Alice Example"));
        json(REST + "user/activities/bob", "admin");
        json(REST + "user/activities/alice", "admin");
        List<String> recent = recent("admin");
        assertTrue(recent.contains("Bob Example"), recent.toString());
        // alice was viewed twice but is listed once; bob, viewed between, is also present.
        assertEquals(1, Collections.frequency(recent, "Alice Example"), recent.toString());
    }
}
