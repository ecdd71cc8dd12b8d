/*
 * Stores links between integer ids in a set-backed multimap, where each key maps to the ids it is
 * linked to. Links are added one pair at a time, optionally in both directions, or merged from
 * another instance. Iteration walks only keys that have at least one link.
 */
package com.norvonex.bitbucket.graphs.aliases;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class Aliases implements Iterable<Integer> {
    private SetMultimap<Integer, Integer> ids = HashMultimap.create();

    /**
     * The multimap is set-backed, so adding a pair twice stores it once. With bidirectional true,
     * add(1, 2, true) stores both 1 to 2 and 2 to 1.
     */
    public void add(Integer from, Integer to, Boolean bidirectional) {
        ids.put(from, to);
        if (bidirectional) {
            ids.put(to, from);
        }
    }

    /**
     * Copies each key's links from the other instance into this one. Links already here are kept,
     * and duplicates collapse.
     */
    public void addAll(Aliases aliases) {
        for (Integer id : aliases) {
            ids.putAll(id, aliases.get(id));
        }
    }

    /**
     * For an id with no links this returns an empty set, not null, so callers can test isEmpty
     * directly.
     */
    public Set<Integer> get(Integer from) {
        return ids.get(from);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Aliases aliases = (Aliases) o;
        return Objects.equals(ids, aliases.ids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ids);
    }

    @Nonnull
    @Override
    public Iterator<Integer> iterator() {
        return ids.keySet().iterator();
    }
}
