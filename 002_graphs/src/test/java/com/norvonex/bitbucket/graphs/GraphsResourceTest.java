package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphsResourceTest {
    private static final String REST = "/rest/graphs/1.0/";

    private static List<String> names(JsonNode page, String field) {
        List<String> names = new ArrayList<>();
        page.get("values").forEach(value -> names.add(value.get(field).asText()));
        return names;
    }

    @Test
    void repositoriesListAllRepositoriesFirstAndOnlyWhatTheCallerMaySee() throws Exception {
        assertEquals(List.of("All repositories", "repo", "empty", "scratch"),
                names(json(REST + "projects/PRJ/graphs/repositories", "alice"), "name"));
        assertEquals(List.of("All repositories", "open"), names(json(REST + "projects/PUB/graphs/repositories", null), "name"));
        assertEquals(401, get(REST + "projects/PRJ/graphs/repositories", null).statusCode());
    }

    @Test
    void restWithoutAnonymousAccessAnswers401() throws Exception {
        assertEquals(401, get(REST + "people/recent", null).statusCode());
    }
}
