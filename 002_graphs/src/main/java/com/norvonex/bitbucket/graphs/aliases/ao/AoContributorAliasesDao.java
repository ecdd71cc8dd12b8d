/*
 * Reads and writes contributor aliases through Active Objects. Links are of two kinds. Computed
 * links join contributors whose emails match ignoring case. Base links come from stored
 * master/slave rows. getAliases merges both kinds, and the paged getAliases walks the merged graph
 * from one contributor to find everyone reachable. Every getter rebuilds its maps by streaming
 * whole tables.
 */
package com.norvonex.bitbucket.graphs.aliases.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.Aliases;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.util.AoUtils;
import com.norvonex.bitbucket.graphs.util.PagesUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class AoContributorAliasesDao extends AbstractAoDao {
    public AoContributorAliasesDao(ActiveObjects ao) {
        super(ao);
    }

    public void addAlias(AoContributor master, AoContributor slave) {
        ao.create(AoContributorAlias.class,
                new DBParam(AoContributorAlias.MASTER_ID_COLUMN, master.getID()),
                new DBParam(AoContributorAlias.SLAVE_ID_COLUMN, slave.getID()));
    }

    /**
     * Returns the master of the first row whose slave is in ids, or empty if there is none. With
     * no ordering, limit 1 leaves the choice to the database when several rows match.
     */
    public Optional<Integer> anyAlias(List<Integer> ids) {
        Query query = com.atlassian.bitbucket.ao.AoUtils.newQuery(AoContributorAlias.SLAVE_ID_COLUMN, AoContributorAlias.MASTER_ID_COLUMN)
                .where(AoContributorAlias.SLAVE_ID_COLUMN + " IN (" + AoUtils.placeholders(ids) + ")", ids.toArray())
                .limit(1);

        return Arrays.stream(ao.find(AoContributorAlias.class, query)).findFirst().map(AoContributorAlias::getMasterId);
    }

    public Aliases getComputedAliases() {
        ListMultimap<String, Integer> contributors = ArrayListMultimap.create();
        Aliases aliases = new Aliases();
        ao.stream(
                AoContributor.class,
                com.atlassian.bitbucket.ao.AoUtils.newQuery("ID", "EMAIL", "NAME"),
                contributor -> {
                    String email = contributor.getEmail();
                    // Contributors with a null or empty email get no computed links.
                    if (StringUtils.isNotEmpty(email)) {
                        String key = email.toLowerCase();
                        Integer contributorID = contributor.getID();
                        // Each new contributor is linked both ways to every earlier contributor
                        // with the same lower-cased email before it is appended. So three
                        // contributors sharing an email become fully linked: 1-2, 1-3 and 2-3.
                        for (Integer id : contributors.get(key)) {
                            aliases.add(contributorID, id, true);
                        }
                        // Adding through the list view that get returns stores the id in the
                        // multimap.
                        contributors.get(key).add(contributorID);
                    }
                });
        return aliases;
    }

    public Aliases getBaseAliases() {
        Aliases aliases = new Aliases();
        ao.stream(AoContributorAlias.class, alias -> {
            // Each stored row becomes a two-way link, so the alias can be reached from either the
            // master or the slave.
            aliases.add(alias.getMasterId(), alias.getSlaveId(), true);
        });
        return aliases;
    }

    public Aliases getAliases() {
        Aliases aliases = new Aliases();
        aliases.addAll(getComputedAliases());
        aliases.addAll(getBaseAliases());
        return aliases;
    }

    public List<AoContributor> getAliases(AoContributor contributor) {
        return PagesUtils.pagesToList(request -> getAliases(contributor, request));
    }

    public Page<AoContributor> getAliases(AoContributor contributor, PageRequest request) {
        Aliases aliases = getAliases();

        Set<Integer> visited = Sets.newHashSet();
        // The walk starts from the contributor's direct links, not from the contributor itself, so
        // the contributor enters visited only when it is reached back through a link.
        Queue<Integer> queue = Lists.newLinkedList(aliases.get(contributor.getID()));

        while (!queue.isEmpty()) {
            for (Integer alias : aliases.get(queue.remove())) {
                if (!visited.contains(alias)) {
                    visited.add(alias);
                    queue.add(alias);
                }
            }
        }

        // Example: links 1-2 and 2-3 walked from 1 give visited {1,2,3}, which becomes {2,3} here.
        // The contributor is never listed as its own alias.
        visited.remove(contributor.getID());

        return getContributors(visited, request);
    }

    public void removeAlias(AoContributor contributor) {
        // Deletes every row where the contributor is the slave, which detaches it from all
        // masters. flushAll then flushes Active Objects' cached entity values.
        ao.deleteWithSQL(AoContributorAlias.class, AoContributorAlias.SLAVE_ID_COLUMN + " = ?", contributor.getID());
        ao.flushAll();
    }

    private Page<AoContributor> getContributors(Set<Integer> ids, PageRequest request) {
        // An empty set returns an empty page without querying, since the IN clause would have no
        // placeholders.
        if (ids.isEmpty()) {
            return PageUtils.createEmptyPage(request);
        }

        Query query = com.atlassian.bitbucket.ao.AoUtils.newQuery("ID", "EMAIL", "NAME")
                .where("ID IN (" + AoUtils.placeholders(ids) + ")", ids.toArray());

        return pageQuery(AoContributor.class, query, request);
    }
}
