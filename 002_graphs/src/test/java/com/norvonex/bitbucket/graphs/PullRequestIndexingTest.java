/*
 * Checks the graphs plug-in's pull-request index through the pie report of project PRJ. The index
 * must first catch up with the three seeded pull requests, then follow one that is opened, merged
 * and deleted through the host's REST API. states() turns the report into a sorted list of state
 * ids so comparisons ignore payload order, and await polls it until it matches. The
 * resolution-time and contributions reports are checked once the catch-up is seen.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.JSON;
import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The seeded pull requests are indexed after start, and opening, merging and deleting one is followed. */
class PullRequestIndexingTest {
    /**
     * The plug-in's reports for project PRJ; PULL_REQUESTS below is the host's own pull-request
     * REST path for PRJ/repo.
     */
    private static final String REPORTS = "/rest/graphs/1.0/reports/projects/PRJ/";
    private static final String PULL_REQUESTS = "/rest/api/1.0/projects/PRJ/repos/repo/pull-requests";

    /** The state ids of the project's indexed pull requests, sorted. */
    private static List<Integer> states() {
        // The checked exception from json is wrapped because states() runs inside await suppliers.
        try {
            List<Integer> states = new ArrayList<>();
            json(REPORTS + "pie?type=state", "alice").get("payload").forEach(pr -> states.add(pr.get("state").asInt()));
            // Natural order, so for example payload states 2, 0, 1 compare equal to List.of(0, 1,
            // 2).
            states.sort(null);
            return states;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void pullRequestsAreIndexedAndFollowed() throws Exception {
        // OPEN 0, DECLINED 1, MERGED 2
        await("the catch-up job", () -> states().equals(List.of(0, 1, 2)));
        // Only closed pull requests appear in resolution-time: id 1 with state 2 (merged) and id 2
        // with state 1 (declined).
        Map<Integer, Integer> closed = new TreeMap<>();
        json(REPORTS + "resolution-time", "alice").get("payload").forEach(pr -> closed.put(pr.get("id").asInt(), pr.get("stateId").asInt()));
        assertEquals(Map.of(1, 2, 2, 1), closed);
        JsonNode contributions = json(REPORTS + "contributions", "alice").get("payload");
        // All three seeded pull requests appear, but across them there is a single task, checked
        // below.
        assertEquals(3, contributions.size());
        List<String> tasks = new ArrayList<>();
        // Each task becomes "authorId state". Concatenating a JsonNode uses its JSON text, so a
        // number prints bare, as in "3 1".
        contributions.forEach(pr -> pr.get("tasks").forEach(task -> tasks.add(task.get("authorId") + " " + task.get("state"))));
        assertEquals(List.of("3 1"), tasks);

        // bob opens feature into master with alice as reviewer; the host answers 201 with the new
        // pull request.
        HttpResponse<String> opened = postJson(PULL_REQUESTS, "bob",
                "{\"title\": \"New\", \"fromRef\": \"feature\", \"toRef\": \"master\", \"reviewers\": [\"alice\"]}");
        assertEquals(201, opened.statusCode(), opened.body());
        String id = JSON.readTree(opened.body()).get("id").asText();
        // The new open one adds a 0 to the seeded 0, 1, 2.
        await("the opened one", () -> states().equals(List.of(0, 0, 1, 2)));
        assertEquals(200, postJson(PULL_REQUESTS + "/" + id + "/merge", "bob", null).statusCode());
        // After merging, its 0 becomes a 2, giving 0, 1, 2, 2.
        await("the merged one", () -> states().equals(List.of(0, 1, 2, 2)));
        assertEquals(204, send("DELETE", PULL_REQUESTS + "/" + id, "bob", null, null).statusCode());
        // Deleting removes it from the index, which returns to the seeded states.
        await("the deleted one", () -> states().equals(List.of(0, 1, 2)));
    }
}
