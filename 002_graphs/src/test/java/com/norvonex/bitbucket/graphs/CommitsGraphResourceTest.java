/*
 * Checks two commit endpoints of one repository against what git reports for the seeded working
 * copy. Each test starts the shared host first, because git() reads HostFixture.dir, which is set
 * only by that start. It then waits until the all-commits page lists every commit in git log
 * order, and scrapes commit ids out of the page's HTML.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Parents of indexed commits and the table of indexed commits. */
class CommitsGraphResourceTest {
    private static final String REPO = "/rest/graphs/1.0/projects/PRJ/repos/repo/";

    private static List<String> git(String... args) throws Exception {
        // The trailing newline is trimmed and each output line becomes one element, so rev-parse
        // with four names gives four ids.
        return List.of(HostFixture.git(new File(HostFixture.dir, "repo"), null, args).trim().split("\n"));
    }

    /** The commit ids of the all-commits table. */
    private static List<String> table(String query) throws Exception {
        Matcher matcher = Pattern.compile("data-commit-id=\"(\\w+)\"").matcher(get(REPO + "all-commits" + query, "alice").body());
        List<String> ids = new ArrayList<>();
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    private static void awaitTable(List<String> ids) throws Exception {
        await("PRJ/repo indexed", () -> {
            try {
                // This is list equality, so the page must hold the same ids in the same order, and
                // a failed request counts as not ready yet.
                return table("").equals(ids);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void parentsOfTheAskedCommits() throws Exception {
        HostFixture.host();
        awaitTable(git("log", "--all", "--format=%H"));
        // master is Alice's last master commit and master^ is Bob's commit before it; feature is
        // Bob's commit on feature, and its parent is that same master commit.
        List<String> ids = git("rev-parse", "master", "master^", "feature", "feature^");
        // The third id is made up, and the expected map has no entry for it.
        JsonNode answer = HostFixture.JSON.readTree(send("POST", REPO + "parents", "alice", "application/x-www-form-urlencoded",
                "changesetIds=" + ids.get(0) + "&changesetIds=" + ids.get(2) + "&changesetIds=" + "0".repeat(40)).body());
        Map<String, String> parents = new HashMap<>();
        answer.get("payload").get("values").forEach(c -> parents.put(c.get("id").asText(), c.get("parents").toString()));
        // Parents are compared as the text of their JSON array, such as ["<id of master^>"].
        assertEquals(Map.of(ids.get(0), "[\"" + ids.get(1) + "\"]", ids.get(2), "[\"" + ids.get(3) + "\"]"), parents);
        assertFalse(answer.get("licenseActive").asBoolean());
    }

    @Test
    void allCommitsShowsThePageOfIndexedCommits() throws Exception {
        HostFixture.host();
        List<String> log = git("log", "--all", "--format=%H");
        awaitTable(log);
        // start=1 skips the newest id and limit=2 keeps the next two, which are elements 1 and 2
        // of git log's list.
        assertEquals(log.subList(1, 3), table("?start=1&limit=2"));
    }
}
