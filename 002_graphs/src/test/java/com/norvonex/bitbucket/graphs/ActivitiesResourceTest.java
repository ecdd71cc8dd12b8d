/*
 * Exercises the activities REST endpoints against the shared fixture repositories. Small JSON
 * activity records posted to the specifics endpoint come back as full views, newest first and
 * limited to what the caller may see. Contributor ids posted to the commits endpoints return
 * commits paged newest first, optionally limited to a day range. The helpers build request bodies,
 * post them with a 200 check, and read back each view's id in order.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.REST;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.awaitIndexed;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.contributor;
import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.day;
import static com.norvonex.bitbucket.graphs.HostFixture.JSON;
import static com.norvonex.bitbucket.graphs.HostFixture.dir;
import static com.norvonex.bitbucket.graphs.HostFixture.git;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Full views of minimal activities, and the paged commit activity of contributors. */
class ActivitiesResourceTest {

    /** The repository's commits on master, oldest first. */
    private static List<String> commits(String repository) throws Exception {
        // rev-list --reverse lists master oldest first, so index 0 is the repository's first
        // commit.
        return git(new File(dir, repository), null, "rev-list", "--reverse", "master").lines().toList();
    }

    private static String activity(String key, String type, int repoId) {
        // The author id is fixed at 42, which the specifics test expects to see echoed in each
        // view.
        return "{\"key\": \"" + key + "\", \"type\": \"" + type + "\", \"repoId\": " + repoId + ", \"authorId\": 42}";
    }

    private static JsonNode post(String path, String user, String body) throws Exception {
        HttpResponse<String> response = postJson(REST + "activities/" + path, user, body);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static List<String> ids(JsonNode views) {
        List<String> ids = new ArrayList<>();
        views.forEach(view -> ids.add(view.get("id").asText()));
        return ids;
    }

    @Test
    void specificsAreFullViewsNewestFirstOfWhatTheCallerMaySee() throws Exception {
        String first = commits("repo").get(0);
        JsonNode views = post("specifics", "alice", "[" + activity(first, "CHANGESET", 1) + ", " + activity("3", "PULL_REQUEST", 1) + "]");
        // The pull request is sent second but comes back first, so the views are ordered newest
        // first.
        assertEquals(List.of("3", first), ids(views));
        // The fields are joined into one string so a single assertion reports all of them.
        assertEquals("PULL_REQUEST Open one OPEN 42", views.get(0).get("type").asText() + " " + views.get(0).get("title").asText()
                + " " + views.get(0).get("state").asText() + " " + views.get(0).get("authorId").asInt());
        // The first commit only added a.txt, so its file list has one ADD entry.
        assertEquals("CHANGESET repo [{\"type\":\"ADD\",\"path\":\"a.txt\"}] 42", views.get(1).get("type").asText() + " "
                + views.get(1).get("repo").get("slug").asText() + " " + views.get(1).get("files") + " " + views.get(1).get("authorId").asInt());
        // anonymous: the private repository's commit is left out, the public one's is shown
        String open = commits("open").get(0);
        // A null user posts without credentials.
        assertEquals(List.of(open), ids(post("specifics", null, "[" + activity(first, "CHANGESET", 1) + ", " + activity(open, "CHANGESET", 4) + "]")));
    }

    @Test
    void commitsOfContributorsArePagedNewestFirstWithinTheDays() throws Exception {
        // Contributor ids exist only once indexing has recorded the authors, so wait for that
        // first.
        awaitIndexed();
        int alice = contributor("alice@example.com");
        int bob = contributor("bob@example.com");
        List<String> repo = commits("repo");
        JsonNode page = post("projects/PRJ/repos/repo/commits?limit=1", "alice", "[" + alice + "]");
        // With one contributor and a page size of one, the pages hold commits 2 and then 0, so the
        // middle commit is not attributed to this contributor.
        assertEquals(List.of(repo.get(2)), ids(page.get("values")));
        assertEquals(false, page.get("isLastPage").asBoolean());
        // The second page starts where the first page's nextPageStart points.
        page = post("projects/PRJ/repos/repo/commits?limit=1&start=" + page.get("nextPageStart").asInt(), "alice", "[" + alice + "]");
        assertEquals(List.of(repo.get(0)), ids(page.get("values")));
        assertEquals(true, page.get("isLastPage").asBoolean());

        // the project's repositories, DAY0+1 to DAY0+2 with both days: b.txt and a.txt in repo, s.txt in scratch
        JsonNode project = post("projects/PRJ/commits?from=" + day(1) + "&to=" + day(2), "alice", "[" + alice + ", " + bob + "]");
        // Compared as sets because the order across the two repositories is not asserted.
        assertEquals(Set.of(repo.get(1), repo.get(2), commits("scratch").get(0)), Set.copyOf(ids(project.get("values"))));
        // An empty contributor list yields no commits at all.
        assertEquals(0, post("projects/PRJ/commits", "alice", "[]").get("size").asInt());
        // Without a user, the PUB project's commits are refused with 401.
        assertEquals(401, postJson(REST + "activities/projects/PUB/commits", null, "[" + bob + "]").statusCode());
    }
}
