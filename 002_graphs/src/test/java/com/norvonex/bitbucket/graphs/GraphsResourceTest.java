/*
 * Checks the project graph endpoints: repository and branch lists with paging and visibility, the
 * commit graphs once the seeded commits are indexed, ETag caching, and the answers given while a
 * repository has nothing indexed. Polling helpers return false or -1 instead of throwing, so await
 * keeps trying. One test reaches into the running host's plug-in component to remove a fork's
 * indexed commits. It deletes the fork afterwards because all tests share one host.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.assertNotModifiedWhileUnchanged;
import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.bitbucket.graphs.idx.commits.GraphsService;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Model;

class GraphsResourceTest {
    private static final String REST = "/rest/graphs/1.0/";
    private static final String GRAPHS = REST + "projects/PRJ/graphs/";

    private static List<String> names(JsonNode page, String field) {
        List<String> names = new ArrayList<>();
        page.get("values").forEach(value -> names.add(value.get(field).asText()));
        return names;
    }

    /** Every page's values, following nextPageStart from the first page (at most ten pages). */
    private static List<String> walk(String path, String field) throws Exception {
        // path must already carry a query, since start is appended with &.
        JsonNode page = json(path + "&start=0", "alice");
        List<String> names = names(page, field);
        // At most ten pages follow the first, so a page that never reports itself last cannot loop
        // forever; with limit=1 the four repository entries take four pages.
        for (int i = 0; i < 10 && !page.get("isLastPage").asBoolean(); i++) {
            page = json(path + "&start=" + page.get("nextPageStart").asInt(), "alice");
            names.addAll(names(page, field));
        }
        return names;
    }

    private static boolean tagged(String path) {
        try {
            // The tests treat an ETag on the answer as the sign of indexed data.
            return get(path, "alice").headers().firstValue("ETag").isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    /** The commits of a commit-activity graph, summed over its weeks and days. */
    private static int commits(String path) {
        int sum = 0;
        try {
            for (JsonNode week : json(path, "alice").get("payload").get("values")) {
                for (JsonNode day : week.get("days")) {
                    sum += day.asInt();
                }
            }
        } catch (Exception e) {
            // -1 never equals an expected count, so await keeps polling.
            return -1;
        }
        return sum;
    }

    @Test
    void repositoriesListAllRepositoriesFirstAndOnlyWhatTheCallerMaySee() throws Exception {
        // The All repositories entry comes first, ahead of the project's three repositories.
        assertEquals(List.of("All repositories", "repo", "empty", "scratch"),
                names(json(REST + "projects/PRJ/graphs/repositories", "alice"), "name"));
        assertEquals(List.of("All repositories", "open"), names(json(REST + "projects/PUB/graphs/repositories", null), "name"));
        // PRJ is private, so the same list is refused without a user, while the public PUB above
        // answers anonymously.
        assertEquals(401, get(REST + "projects/PRJ/graphs/repositories", null).statusCode());
    }

    @Test
    void pagesOfRepositoriesAndBranchesHoldEveryItemOnce() throws Exception {
        assertEquals(List.of("All repositories", "repo", "empty", "scratch"), walk(GRAPHS + "repositories?limit=2", "name"));
        assertEquals(List.of("All repositories", "repo", "empty", "scratch"), walk(GRAPHS + "repositories?limit=1", "name"));
        // All branches is listed first, and each page holds one entry.
        assertEquals(List.of("All branches", "feature", "master"), walk(GRAPHS + "branches/repo?limit=1", "displayId"));
        // The filter keeps only master, yet the All branches entry stays.
        assertEquals(List.of("All branches", "master"), names(json(GRAPHS + "branches/repo?filterText=mas", "alice"), "displayId"));
    }

    @Test
    void graphsAnswerForARefAndForAProjectAndAnUnchangedETagAnswers304() throws Exception {
        // Four commits: three on master plus Bob's on feature.
        await("4 commits of PRJ/repo", () -> commits(GRAPHS + "commit-activity/repo") == 4);
        await("PUB indexed", () -> tagged(REST + "projects/PUB/graphs/activity"));
        // master holds three of repo's commits, while PUB's open holds one.
        assertEquals(3, json(GRAPHS + "activity/repo?refId=master", "alice").get("payload").get("activities").size());
        assertEquals(1, json(REST + "projects/PUB/graphs/activity", null).get("payload").get("activities").size());
        // For the same ref, both graphs answer identical JSON.
        assertEquals(json(GRAPHS + "code-frequency/repo?refId=master", "alice"), json(GRAPHS + "contributors/repo?refId=master", "alice"));

        assertNotModifiedWhileUnchanged(GRAPHS + "punch-card/repo", "alice");
    }

    @Test
    void withoutIndexedCommitsGraphsAnswerEmptyOrTheQueueCounts() throws Exception {
        JsonNode empty = json(GRAPHS + "activity/empty", "alice");
        // A repository with no commits answers empty, with a null payload.
        assertTrue(empty.get("empty").asBoolean());
        assertTrue(empty.get("payload").isNull());

        // a fork whose commits are gone from the index, as before its indexing
        HttpResponse<String> fork = postJson("/rest/api/1.0/projects/PUB/repos/open", "alice", "{\"name\": \"open-unindexed\"}");
        assertEquals(201, fork.statusCode(), fork.body());
        String path = REST + "projects/PUB/graphs/activity/open-unindexed";
        try {
            await("fork indexed", () -> tagged(path));
            // The plug-in is found by its key and its service by class, and orElseThrow fails the
            // test if the plug-in is not loaded.
            Host host = HostFixture.host();
            ((GraphsService) host.plugins.stream().filter(p -> p.key.equals("com.norvonex.stash.graphs")).findFirst().orElseThrow()
                    .components.get(GraphsService.class)).deleteCommits(host.service(Model.class).repository(
                            HostFixture.JSON.readTree(fork.body()).get("id").asInt()));
            JsonNode waiting = json(path, "alice");
            // Unlike the empty repository, the fork is not empty but has no payload, and it
            // carries counts of repositories and refs not yet indexed.
            assertFalse(waiting.get("empty").asBoolean());
            assertTrue(waiting.get("payload").isNull());
            assertTrue(waiting.get("nonIndexedRepos").isInt() && waiting.get("nonIndexedRefs").isInt(), waiting.toString());
        } finally {
            // This runs in finally, so the fork is removed even on failure; another test expects
            // PUB to list only open.
            send("DELETE", "/rest/api/1.0/projects/PUB/repos/open-unindexed", "alice", null, null);
        }
    }

    @Test
    void restWithoutAnonymousAccessAnswers401() throws Exception {
        assertEquals(401, get(REST + "people/recent", null).statusCode());
    }
}
