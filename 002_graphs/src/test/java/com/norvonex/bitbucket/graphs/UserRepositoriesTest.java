/*
 * Posts a JSON array of repository ids as bob and checks that the answer lists the known
 * repositories, as project key and slug, in the order asked. The unknown id is left out, and a
 * request without a user gets 401.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** POST user/repositories turns repository ids into repositories. */
class UserRepositoriesTest {
    @Test
    void repositoriesComeInTheOrderAskedAndUnknownIdsAreLeftOut() throws Exception {
        // Ids 4, 99 and 1 give PUB/open and PRJ/repo; 99 matches no repository and is dropped.
        HttpResponse<String> response = postJson("/rest/graphs/1.0/user/repositories", "bob", "[4, 99, 1]");
        assertEquals(200, response.statusCode(), response.body());
        List<String> names = new ArrayList<>();
        for (JsonNode repository : HostFixture.JSON.readTree(response.body())) {
            names.add(repository.get("project").get("key").asText() + "/" + repository.get("slug").asText());
        }
        assertEquals(List.of("PUB/open", "PRJ/repo"), names);
        assertEquals(401, postJson("/rest/graphs/1.0/user/repositories", null, "[4]").statusCode());
    }
}
