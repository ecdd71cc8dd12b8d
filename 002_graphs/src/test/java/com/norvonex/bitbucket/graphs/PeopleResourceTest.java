package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.REST;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.awaitIndexed;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.contributor;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.day;
import static com.norvonex.bitbucket.graphs.HostFixture.assertNotModifiedWhileUnchanged;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Commits and pull requests per day and contributor over the last month, days in order, with an ETag. */
class PeopleResourceTest {

    /** Contributor id to count on DAY0 plus the given days. */
    private static Map<Integer, Integer> counts(JsonNode statistics, int days) {
        Map<Integer, Integer> counts = new HashMap<>();
        statistics.path(day(days)).fields().forEachRemaining(e -> counts.put(Integer.valueOf(e.getKey()), e.getValue().get(0).asInt()));
        return counts;
    }

    @Test
    void commitsOfOriginRepositoriesPerDayAndContributor() throws Exception {
        awaitIndexed();
        int alice = contributor("alice@example.com");
        int bob = contributor("bob@example.com");
        JsonNode commits = json(REST + "people/commits", "alice");
        // DAY0: a.txt by alice; DAY0+1: a.txt by alice, b.txt by bob; DAY0+2: s.txt by alice (PRJ/scratch), o.txt by bob (PUB/open)
        assertEquals(Map.of(alice, 1), counts(commits, 0));
        assertEquals(Map.of(alice, 1, bob, 1), counts(commits, 1));
        assertEquals(Map.of(alice, 1, bob, 1), counts(commits, 2));
        assertNotModifiedWhileUnchanged(REST + "people/commits", "alice");
        assertEquals(401, get(REST + "people/commits", null).statusCode());
    }

    @Test
    void pullRequestsPerDayOfCreationAndAuthor() throws Exception {
        awaitIndexed();
        int alice = contributor("alice@example.com");
        int bob = contributor("bob@example.com");
        JsonNode pullRequests = json(REST + "people/pull-requests", "bob");
        // 1 by alice on DAY0, 2 by bob on DAY0+1, 3 by alice on DAY0+3
        assertEquals(Map.of(alice, 1), counts(pullRequests, 0));
        assertEquals(Map.of(bob, 1), counts(pullRequests, 1));
        assertEquals(Map.of(alice, 1), counts(pullRequests, 3));
        List<String> days = new ArrayList<>();
        pullRequests.fieldNames().forEachRemaining(days::add);
        assertEquals(days.stream().sorted().collect(Collectors.toList()), days);
        assertNotModifiedWhileUnchanged(REST + "people/pull-requests", "alice");
        assertEquals(401, get(REST + "people/pull-requests", null).statusCode());
    }
}
