/*
 * Checks the report endpoints for one project and one repository against the seed: pull request
 * pies, resolution histograms and times, participants, commit counts per day and committer, and a
 * paged pull request lookup. Small helpers flatten a JSON payload into a sorted map or list, so
 * each expectation can be written as a literal. The helpers wrap checked exceptions, which lets
 * them run inside await conditions. The first assertion of a test waits for indexing, and later
 * ones assume it is done.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.ContributorsResourceTest.day;
import static com.norvonex.bitbucket.graphs.HostFixture.DAY0;
import static com.norvonex.bitbucket.graphs.HostFixture.JSON;
import static com.norvonex.bitbucket.graphs.HostFixture.assertNotModifiedWhileUnchanged;
import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The reports of project PRJ and of PRJ/repo, over the seeded pull requests 1-3 and PRJ/repo's commits. */
class GraphsReportsResourceTest {
    private static final String REST = "/rest/graphs/1.0/reports/";
    private static final String PRJ = REST + "projects/PRJ/";
    private static final String REPO = PRJ + "repos/repo/";

    /** The field of each seeded pull request in a report's payload, by id, as JSON without quotes. */
    private static Map<Integer, String> byId(String path, String field) {
        try {
            Map<Integer, String> values = new TreeMap<>();
            json(path, "alice").get("payload").forEach(pr -> {
                // Only ids 1 to 3 are kept, so any other pull requests the payload holds stay out
                // of the comparison.
                if (pr.get("id").asInt() <= 3) {
                    // Quotes are stripped, so a text value "x" becomes x and an array ["a","b"]
                    // becomes [a,b]; the TreeMap then prints the ids in order.
                    values.put(pr.get("id").asInt(), pr.path(field).toString().replace("\"", ""));
                }
            });
            return values;
        } catch (Exception e) {
            // The exception is unchecked, so this method can be called from a BooleanSupplier
            // given to await.
            throw new IllegalStateException(e);
        }
    }

    /** Commits of a top-committers report as "day name" to count, with contributor ids named by the given map. */
    private static Map<String, Integer> commits(String path, Map<String, String> names) {
        try {
            Map<String, Integer> commits = new TreeMap<>();
            // Counts are summed per key, so several entries for the same day and person add up,
            // and an id missing from names prints as null.
            json(path, "alice").get("payload").get("days").forEach(day -> day.get("authors").fields().forEachRemaining(author -> author.getValue()
                    .forEach(count -> commits.merge(day.get("day").asText() + " " + names.get(author.getKey()), count.asInt(), Integer::sum))));
            return commits;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names of the people a committers report lists. */
    private static List<String> committers(String path, String user) {
        try {
            List<String> names = new ArrayList<>();
            // This is a POST with no body, and the answer is a JSON array of people read in its
            // own order.
            JSON.readTree(postJson(path, user, null).body()).forEach(person -> names.add(person.get("name").asText()));
            return names;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void pullRequestReportsOfAProjectAndARepository() throws Exception {
        // Polls the repository's state codes until all three seeded pull requests show the
        // expected ones.
        await("the catch-up job", () -> byId(REPO + "cvsm", "state").equals(Map.of(1, "2", 2, "1", 3, "0")));
        // The days follow the seed's created times: t0, t0 plus one day, and t0 plus three days.
        assertEquals(Map.of(1, day(0), 2, day(1), 3, day(3)), byId(PRJ + "cvsm", "created"));
        Map<String, String> pies = Map.of("author", "{1=Alice Example, 2=Bob Example, 3=Alice Example}",
                "source", "{1=refs/heads/feature, 2=refs/heads/feature, 3=refs/heads/feature}",
                "destination", "{1=refs/heads/master, 2=refs/heads/master, 3=refs/heads/master}",
                // reviewers in the order of their user ids: admin 1, bob 3
                "reviewers", "{1=[Bob Example], 2=[Alice Example], 3=[Admin,Bob Example]}");
        for (String type : List.of("author", "source", "destination", "reviewer")) {
            // The request type is reviewer, but the payload field is reviewers.
            String field = type.equals("reviewer") ? "reviewers" : type;
            assertEquals(pies.get(field), byId(REPO + "pie?type=" + type, field).toString(), type);
            assertEquals(pies.get(field), byId(PRJ + "pie?type=" + type, field).toString(), type);
        }
        // merged 1 and declined 2, closed on DAY0 + 2 and + 4; the branch is the target's full name
        String closed1 = String.valueOf(DAY0.plus(2, ChronoUnit.DAYS).toEpochMilli());
        assertEquals(Map.of(1, closed1), byId(REPO + "resolution-histogram?type=merged", "closed"));
        // The type is also accepted in upper case.
        assertEquals(Map.of(1, closed1), byId(PRJ + "resolution-histogram?type=MERGED", "closed"));
        // Pull request 2 was seeded as closed at t0 plus four days, and its target matches only
        // under the full name refs/heads/master.
        assertEquals(Map.of(2, String.valueOf(DAY0.plus(4, ChronoUnit.DAYS).toEpochMilli())),
                byId(REPO + "resolution-histogram?type=declined&branch=refs/heads/master", "closed"));
        // No seeded pull request targets feature, so the map is empty.
        assertEquals(Map.of(), byId(REPO + "resolution-time?branch=refs/heads/feature", "stateId"));
        // to=day(2) leaves only pull request 1, which closed at t0 plus two days.
        assertEquals(Map.of(1, "2"), byId(REPO + "resolution-time?to=" + day(2), "stateId"));
        // contributions: each pull request's participants as "user role" (author 0, reviewer 1)
        Set<String> participants = new TreeSet<>();
        json(REPO + "contributions?from=" + day(1), "alice").get("payload").forEach(pr -> pr.get("participants")
                .forEach(p -> participants.add(p.get("prId") + ":" + p.get("userId") + "/" + p.get("role"))));
        // from=day(1) drops pull request 1, created on DAY0. In pull request 2, bob (3) is the
        // author and alice (2) reviews. In pull request 3, alice is the author and bob and admin
        // (1) review.
        assertEquals(Set.of("2:3/0", "2:2/1", "3:2/0", "3:3/1", "3:1/1"), participants);
    }

    @Test
    void unknownTypesFailAndAnUnchangedPieAnswers304() throws Exception {
        // An unknown type makes both kinds of report answer 500 rather than an empty payload.
        assertEquals(500, get(PRJ + "pie?type=size", "alice").statusCode());
        assertEquals(500, get(REPO + "resolution-histogram?type=open-ish", "alice").statusCode());
        assertNotModifiedWhileUnchanged(REPO + "pie?type=author", "alice");
        assertEquals(401, get(REPO + "pie?type=author", null).statusCode());
    }

    @Test
    void committersAndTheirCommitsByDay() throws Exception {
        // newest commit first: Bob's on feature
        await("PRJ/repo's committers", () -> committers(REPO + "committers", "alice").equals(List.of("Bob Example", "Alice Example")));
        // contributor ids by name and names by id, from the people's e-mails
        Map<String, String> names = new HashMap<>();
        Map<String, String> ids = new HashMap<>();
        JSON.readTree(postJson(REPO + "committers", "alice", null).body()).forEach(person -> person.get("meta").fields()
                .forEachRemaining(id -> names.put(id.getKey(), id.getValue().asText().replace("@example.com", ""))));
        names.forEach((id, name) -> ids.put(name, id));
        String alice = ids.get("alice");
        String bob = ids.get("bob");
        // There is one entry per seeded commit of repo: Alice on DAY0 and DAY0 plus one, Bob on
        // DAY0 plus one, and Bob on feature at DAY0 plus three.
        assertEquals(Map.of(day(0) + " alice", 1, day(1) + " alice", 1, day(1) + " bob", 1, day(3) + " bob", 1),
                commits(REPO + "top-committers", names));
        // from=day(1) together with c=alice keeps only Alice's second commit.
        assertEquals(Map.of(day(1) + " alice", 1), commits(REPO + "top-committers?from=" + day(1) + "&c=" + alice, names));
        // the project's: PRJ/scratch has Alice's commit on DAY0 + 2
        await("PRJ's commits", () -> commits(PRJ + "top-committers?to=" + day(2) + "&c=" + alice, names)
                .equals(Map.of(day(0) + " alice", 1, day(1) + " alice", 1, day(2) + " alice", 1)));
        // The all-repositories slug covers both people; a set is used because order is not
        // checked.
        assertEquals(Set.of("Alice Example", "Bob Example"), Set.copyOf(committers(PRJ + "repos/all-repositories/committers", "alice")));
        assertEquals(List.of(), committers(PRJ + "repos/nope/committers", "alice"));
        // A window with no commits gives an empty list, not an error.
        assertEquals(List.of(), committers(REPO + "committers?from=2000-01-01&to=2000-01-02", "alice"));
        // PUB is public, so the anonymous call answers with Bob, the author of open's only commit.
        assertEquals(List.of("Bob Example"), committers(REST + "projects/PUB/repos/open/committers", null));
        assertEquals(401, postJson(PRJ + "committers", null, null).statusCode());

        // each group of ids is one person; unknown ids are dropped
        JsonNode people = JSON.readTree(postJson(REST + "committers", "alice", "[[" + alice + ", " + bob + "], [999999]]").body());
        assertEquals(1, people.size());
        // The one person's meta keeps both ids, so Alice and Bob were joined as asked.
        assertEquals(Set.of(alice, bob), JSON.convertValue(people.get(0).get("meta"), Map.class).keySet());
    }

    @Test
    void pullRequestsByRepositoryAndIdArePaged() throws Exception {
        String body = "[{\"repoId\": 1, \"id\": 3}, {\"repoId\": 1, \"id\": 1}]";
        JsonNode page = JSON.readTree(postJson(REST + "pull-requests", "bob", body).body());
        // Values come back in the order asked, 3 then 1.
        assertEquals("Open one,Merged one", page.get("values").get(0).get("title").asText() + "," + page.get("values").get(1).get("title").asText());
        assertEquals(true, page.get("isLastPage").asBoolean());
        // as many asked for as the limit: not the last page
        assertEquals(false, JSON.readTree(postJson(REST + "pull-requests?limit=2", "bob", body).body()).get("isLastPage").asBoolean());
        assertEquals(401, postJson(REST + "pull-requests", null, body).statusCode());
    }
}
