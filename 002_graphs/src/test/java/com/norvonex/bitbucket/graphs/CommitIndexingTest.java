/*
 * Checks commit indexing through the graphs REST endpoints and the plug-in's own table. totals
 * sums the code-frequency payload into a commits/added/deleted string, and awaitTotals polls until
 * that string matches. One test checks the starting counts, activity and punch card of repo. The
 * other adds a commit and a branch to scratch, forks it, and deletes the fork, reading row counts
 * straight from the database.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.commit;
import static com.norvonex.bitbucket.graphs.HostFixture.git;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Commits are indexed with their line counts, follow new and moved refs and forks, and go with their repository. */
class CommitIndexingTest {
    /**
     * Every graph request in this class is scoped to the PRJ project.
     */
    private static final String GRAPHS = "/rest/graphs/1.0/projects/PRJ/graphs/";

    /** Commits, lines added and lines deleted of a repository's code-frequency graph, as "c/a/d". */
    private static String totals(String slug) {
        try {
            // An array is used because the lambdas below can only capture effectively final
            // locals; c, a and d go to slots 0, 1 and 2.
            int[] sum = new int[3];
            json(GRAPHS + "code-frequency/" + slug, "alice").path("payload").path("days").forEach(day -> day.get("authors").forEach(a -> {
                sum[0] += a.get("c").asInt();
                sum[1] += a.get("a").asInt();
                sum[2] += a.get("d").asInt();
            }));
            return sum[0] + "/" + sum[1] + "/" + sum[2];
        } catch (Exception e) {
            // Any failure becomes a string that matches no expected totals, so await keeps polling
            // instead of throwing.
            return e.toString();
        }
    }

    private static void awaitTotals(String slug, String expected) throws InterruptedException {
        await(slug + " totals " + expected, () -> totals(slug).equals(expected));
    }

    @Test
    void indexesEveryRepositoryWithItsLineCounts() throws Exception {
        HostFixture.host();
        // a.txt +3, b.txt +2, a.txt +2 -1, c.txt +1 on feature
        awaitTotals("repo", "4/8/1");
        JsonNode activity = json(GRAPHS + "activity/repo", "alice");
        assertEquals(4, activity.get("payload").get("activities").size());
        // {"days": [{"day", "authors": {contributor: {hour: commits}}}]}: every commit was made at midday UTC
        Map<String, Integer> byHour = new TreeMap<>();
        json(GRAPHS + "punch-card/repo", "alice").get("payload").get("days").forEach(day -> day.get("authors")
                .forEach(hours -> hours.fields().forEachRemaining(h -> byHour.merge(h.getKey(), h.getValue().asInt(), Integer::sum))));
        // Hours from every day and author are merged, which puts all 4 commits under hour 12.
        assertEquals(Map.of("12", 4), byHour);
    }

    @Test
    void followsNewCommitsAndRefsIndexesAForkAndForgetsADeletedRepository() throws Exception {
        HostFixture.host();
        File scratch = new File(HostFixture.dir, "scratch");
        awaitTotals("scratch", "1/1/0");

        commit(scratch, "bob", 3, "t.txt", "a\nb\n");
        // A two-line file adds one commit and 2 lines, so 1/1/0 becomes 2/3/0.
        awaitTotals("scratch", "2/3/0");
        git(scratch, null, "checkout", "-q", "-b", "topic");
        commit(scratch, "alice", 4, "s.txt", "s\nt\nu\n");
        // A commit on the new topic branch is counted too: 3 commits and 3+2 = 5 lines added.
        awaitTotals("scratch", "3/5/0");

        HttpResponse<String> fork = postJson("/rest/api/1.0/projects/PRJ/repos/scratch", "alice", "{\"name\": \"Scratch fork\"}");
        assertEquals(201, fork.statusCode(), fork.body());
        JsonNode created = HostFixture.JSON.readTree(fork.body());
        assertEquals("scratch-fork", created.get("slug").asText());
        // The fork has the same history, so its totals match scratch's.
        awaitTotals("scratch-fork", "3/5/0");

        // Rows are stored per repository, so the fork holds its own 3.
        assertEquals(3, storedCommits(created.get("id").asInt()));
        assertEquals(204, send("DELETE", "/rest/api/1.0/projects/PRJ/repos/scratch-fork", "alice", null, null).statusCode());
        // Checked without waiting, so the rows must be gone by the time the delete has returned
        // 204.
        assertEquals(0, storedCommits(created.get("id").asInt()));
    }

    /** The commits the plug-in keeps for a repository, read from its table. */
    private static int storedCommits(int repositoryId) throws Exception {
        // The table name carries a prefix, so it is found with a LIKE pattern in the database
        // metadata, and the first match is used.
        try (Connection connection = HostFixture.host().dataSource.getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, "AO_%_GRAPHS_COMMITS", null)) {
            tables.next();
            try (PreparedStatement count = connection.prepareStatement(
                    "SELECT COUNT(*) FROM " + tables.getString("TABLE_NAME") + " WHERE REPOSITORY_ID = ?")) {
                count.setInt(1, repositoryId);
                try (ResultSet rows = count.executeQuery()) {
                    rows.next();
                    return rows.getInt(1);
                }
            }
        }
    }
}
