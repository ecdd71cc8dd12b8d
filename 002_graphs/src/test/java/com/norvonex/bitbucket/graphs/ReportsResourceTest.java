package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** A file's contributors (behind the licence check) and the pull-request activities of a repository. */
class ReportsResourceTest {
    private static final String REST = "/rest/graphs/1.0/projects/";

    /** The activities of the seeded pull requests (ids 1-3) as id to "state authorId". */
    private static Map<String, String> activities(String path, String user) {
        try {
            Map<String, String> activities = new TreeMap<>();
            json(REST + path, user).get("activities").forEach(a -> {
                if (a.get("key").asInt() <= 3) {
                    activities.put(a.get("key").asText(), a.get("state").asText() + " " + a.get("authorId").asInt());
                }
            });
            return activities;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void fileContributorsWithoutALicenceSayOnlyThat() throws Exception {
        JsonNode answer = json(REST + "PRJ/repos/repo/reports/file-contributors?changesetId=master&filePath=a.txt", "alice");
        assertEquals(false, answer.get("licenseActive").asBoolean());
        assertEquals(true, answer.get("payload").isNull());
        assertEquals(false, json(REST + "PUB/repos/open/reports/file-contributors?changesetId=master&filePath=o.txt", null)
                .get("licenseActive").asBoolean());
    }

    @Test
    void pullRequestActivitiesOfARepositoryARefOrTheProject() throws Exception {
        await("the catch-up job", () -> activities("PRJ/repos/repo/reports/pull-requests", "alice").size() == 3);
        Map<String, String> all = activities("PRJ/repos/repo/reports/pull-requests", "alice");
        assertEquals("MERGED,DECLINED,OPEN", all.get("1").split(" ")[0] + "," + all.get("2").split(" ")[0] + "," + all.get("3").split(" ")[0]);
        // the author is named by the id of the contributor with the author's e-mail: Alice 1 and 3, Bob 2
        assertEquals(all.get("1").split(" ")[1], all.get("3").split(" ")[1]);
        assertNotEquals(all.get("1").split(" ")[1], all.get("2").split(" ")[1]);

        // every seeded pull request goes into master
        assertEquals(all, activities("PRJ/repos/repo/reports/pull-requests?refId=master", "alice"));
        assertEquals(Map.of(), activities("PRJ/repos/repo/reports/pull-requests?refId=feature", "alice"));
        // a slug that is no repository stands for all of the project's
        assertEquals(all, activities("PRJ/repos/all-repositories/reports/pull-requests", "alice"));
        assertEquals(Map.of(), activities("NOPE/repos/repo/reports/pull-requests", "alice"));
        assertEquals(Map.of(), activities("PUB/repos/open/reports/pull-requests", null));
        assertEquals(401, get(REST + "PRJ/repos/repo/reports/pull-requests", null).statusCode());
    }
}
