/*
 * Counts occurrences per date and key in a TreeMap ordered by date, with each count held as the
 * first element of a list. transform re-keys the inner maps, and when two old keys map to the same
 * new key their lists are concatenated rather than summed, so a list can then hold several counts.
 */
package com.norvonex.bitbucket.graphs.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Statistics<T> {

    private Map<LocalDate, Map<T, List<Integer>>> delegate;

    public Statistics() {
        this.delegate = Maps.newTreeMap();
    }

    private Statistics(Map<LocalDate, Map<T, List<Integer>>> delegate) {
        this.delegate = delegate;
    }

    /**
     * The list starts as [0] and its element 0 is incremented, so two puts with the same date and
     * key leave [2].
     */
    public void put(LocalDate date, T key) {
        List<Integer> items = delegate.computeIfAbsent(date, d -> Maps.newHashMap())
                .computeIfAbsent(key, k -> Lists.newArrayList(0));
        items.set(0, items.get(0) + 1);
    }

    /**
     * Returns the live delegate, so changes made through it alter this object.
     */
    public Map<LocalDate, Map<T, List<Integer>>> asMap() {
        return delegate;
    }

    public Set<T> keySet() {
        return delegate.values().stream()
                .flatMap(stat -> stat.keySet().stream())
                .collect(Collectors.toSet());
    }

    public <F> Statistics<F> transform(Function<T, F> transformer) {
        // Dates are already unique, so the outer merge (o, n) -> o never fires, and
        // Maps::newTreeMap keeps the dates sorted. For example, a:[2] and b:[3] both mapped to x
        // give x:[2, 3].
        return new Statistics<>(delegate.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().entrySet().stream()
                        .collect(Collectors.toMap(entry -> transformer.apply(entry.getKey()), Map.Entry::getValue, (o, n) -> {
                            List<Integer> joined = Lists.newArrayList(o); joined.addAll(n); return joined;
                        })),
                (o, n) -> o, Maps::newTreeMap
        )));
    }
}
