/*
 * Groups a list once by a Long key computed for each item and then answers lookups by key. A key
 * with no items gives an empty list instead of null. A null key from the classifier makes
 * groupingBy throw.
 */
package com.norvonex.bitbucket.graphs.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Facet<T> {

    private Map<Long, List<T>> map;

    public static <T> Facet<T> of(List<T> items, Function<T, Long> classifier) {
        return new Facet<T>(items, classifier);
    }

    private Facet(List<T> items, Function<T, Long> classifier) {
        this.map = items.stream()
                .collect(Collectors.groupingBy(classifier));
    }

    public List<T> get(Long id) {
        return map.getOrDefault(id, Collections.emptyList());
    }
}
