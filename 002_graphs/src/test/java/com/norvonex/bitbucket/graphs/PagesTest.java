/*
 * Requests the plug-in's servlet pages from the shared host and checks the returned HTML or
 * redirect. page() expects a 200 for alice whose body holds featured false, alice as principal and
 * each given text, while redirects() expects a 302 whose Location holds a given part. Anonymous
 * requests to PRJ pages go to login, while PUB pages answer 200. The last test waits until the
 * all-commits table has four rows before reading it.
 */
package com.norvonex.bitbucket.graphs;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The servlet pages: Soy templates with their context and licence attributes, login and licence redirects. */
class PagesTest {
    /**
     * Page paths are appended to this prefix, so they start without a slash.
     */
    private static final String SERVLET = "/plugins/servlet/";

    /** The page answers alice 200 with HTML holding the texts and the licence attributes. */
    private static void page(String path, String... texts) throws Exception {
        HttpResponse<String> response = get(SERVLET + path, "alice");
        assertEquals(200, response.statusCode(), response.body());
        // Every page is held to featured false, so a change in the licence attributes fails every
        // page check at once.
        assertTrue(response.body().contains("<dt>featured</dt><dd>false</dd>"), response.body());
        assertTrue(response.body().contains("<p class=\"principal\">alice</p>"), response.body());
        for (String text : texts) {
            assertTrue(response.body().contains(text), text + " in " + response.body());
        }
    }

    /**
     * Location is matched with contains, so the query after next= is not pinned down. orElseThrow
     * fails the test when the header is missing.
     */
    private static void redirects(String path, String user, String location) throws Exception {
        HttpResponse<String> response = get(SERVLET + path, user);
        assertEquals(302, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Location").orElseThrow().contains(location),
                response.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void projectGraphs() throws Exception {
        // The refId query value must come back in the page as well as the project and repository
        // names.
        page("project-graphs/punch-card/PRJ/repo?refId=refs/heads/feature", "PRJ Project", "repo", "refs/heads/feature", "punch-card");
        page("project-graphs/activity/PRJ", "all-repositories", "All branches");
        // With a null user, the PRJ page redirects to login while the PUB page on the next line
        // answers 200.
        redirects("project-graphs/activity/PRJ", null, "/login?next=");
        assertEquals(200, get(SERVLET + "project-graphs/activity/PUB", null).statusCode());
    }

    @Test
    void repositoryGraphs() throws Exception {
        page("graphs/commit-activity/PRJ/repo?type=x", "PRJ Project", "repo", "all-branches", "commit-activity", "type");
        // A refId on the repository commit-activity page is answered with a redirect whose
        // Location holds the same page's path.
        redirects("graphs/commit-activity/PRJ/repo?refId=refs/heads/feature", "alice", "/plugins/servlet/graphs/commit-activity/PRJ/repo");
        assertEquals(200, get(SERVLET + "graphs/activity/PUB/open", null).statusCode());
        redirects("graphs/activity/PRJ/repo", null, "/login?next=");
    }

    @Test
    void projectReports() throws Exception {
        page("project-reports/PRJ?report=pie&type=author", "PRJ Project", "report: pie", "type: author");
        redirects("project-reports/PRJ", null, "/login?next=");
    }

    @Test
    void repositoryReports() throws Exception {
        page("reports/PRJ/repo?report=cvsm&step=2", "PRJ Project", "repo", "report: cvsm", "step: 2");
    }

    @Test
    void projectActivitySettings() throws Exception {
        page("graphs-project-activity?projectKey=PRJ", "PRJ Project", "<dd class=\"disable-pull-requests\">false</dd>");
    }

    @Test
    void repositoryActivitySettings() throws Exception {
        page("graphs-repo-activity/PRJ/repo", "PRJ Project", "repo", "<dd class=\"disable-pull-requests\">false</dd>");
    }

    @Test
    void userContributions() throws Exception {
        page("user-contributions/bob?period=month", "bob Bob Example", "period: month", "view: summary");
    }

    @Test
    void people() throws Exception {
        page("people?type=commits", "alice Alice Example", "monthly", "commits");
        redirects("people", null, "/login?next=");
    }

    @Test
    void emailAliases() throws Exception {
        page("graphs-email-addresses", "alice@example.com");
        redirects("graphs-email-addresses", null, "/login?next=");
    }

    @Test
    void gettingStartedRedirectsToTheGuide() throws Exception {
        // The plus in Getting+Started is a form-encoded space in the target.
        redirects("graphs-getting-started", null, "Getting+Started");
    }

    @Test
    void allCommitsIsATableOfTheIndexedCommits() throws Exception {
        String path = "/rest/graphs/1.0/projects/PRJ/repos/repo/all-commits";
        // The supplier cannot throw checked exceptions, so get's are wrapped in
        // IllegalStateException.
        HostFixture.await("indexed commits", () -> {
            try {
                // Splitting on the row marker gives one piece before the first row plus one per
                // row, so 5 pieces means four commit rows.
                return get(path, "alice").body().split("<tr class=\"commit\"").length == 5;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Fetched again once the wait has passed, so the check sees the full table.
        String table = get(path, "alice").body();
        assertTrue(table.contains("Change c.txt by bob"), table);
    }
}
