/*
 * Splits contributor ids into groups that are linked through aliases, using a breadth-first walk
 * over the merged computed and stored alias map. The visited set is shared across all input ids,
 * so each id lands in at most one group. An input id already reached from an earlier one adds no
 * group.
 */
package com.norvonex.bitbucket.graphs.aliases;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.ao.AoContributorAliasesDao;

import java.util.List;
import java.util.Queue;
import java.util.Set;

public class ContributorsIdsHelper {
    private AoContributorAliasesDao aliasesDao;

    public ContributorsIdsHelper(AoContributorAliasesDao aliasesDao) {
        this.aliasesDao = aliasesDao;
    }

    public List<Set<Integer>> resolveIds(Set<Integer> ids) {
        Aliases aliases = aliasesDao.getAliases();
        Set<Integer> visited = Sets.newHashSet();
        Queue<Integer> queue = Lists.newLinkedList();
        List<Integer> group = Lists.newArrayList();
        List<Set<Integer>> groups = Lists.newArrayList();

        // Example: with links 1-2 and 2-3 and input {1, 5}, the result is {1,2,3} and {5}. With
        // input {1, 3}, id 3 is already visited, its group stays empty and is skipped.
        for (Integer id : ids) {
            queue.add(id);
            while (!queue.isEmpty()) {
                Integer contributorId = queue.remove();
                aliases.get(contributorId).stream().filter(visited::add).forEach(
                        alias -> {
                            queue.add(alias);
                            group.add(alias);
                        });
                // The start id is marked after its neighbours, so an id with no links still forms
                // a one-element group.
                if (visited.add(contributorId)) {
                    group.add(contributorId);
                }
            }
            if (!group.isEmpty()) {
                groups.add(Sets.newHashSet(group));
                group.clear();
            }
        }

        return groups;
    }
}
