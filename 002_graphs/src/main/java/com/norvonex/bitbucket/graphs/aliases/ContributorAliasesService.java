/*
 * Manages a user's email aliases. It lists the contributors reachable from the user's own
 * contributor record, unlinks one contributor by email, and links a new email unless that email is
 * already a slave of some master. Contributor records come from the commits DAO and alias links
 * from the aliases DAO; this class only combines their results.
 */
package com.norvonex.bitbucket.graphs.aliases;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SimplePerson;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.ao.AoContributorAliasesDao;
import com.norvonex.bitbucket.graphs.entity.EmailAlias;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.java.ao.Entity;

public class ContributorAliasesService {
    private CommitsDao commitsDao;
    private AoContributorAliasesDao aliasesDao;

    public ContributorAliasesService(CommitsDao commitsDao, AoContributorAliasesDao aliasesDao) {
        this.commitsDao = commitsDao;
        this.aliasesDao = aliasesDao;
    }

    public Page<EmailAlias> getEmailAliases(ApplicationUser user, PageRequest request) {
        // Both maps are loaded in full here, so each row below needs only lookups.
        Aliases computedAliases = aliasesDao.getComputedAliases();
        Aliases baseAliases = aliasesDao.getBaseAliases();

        // The page comes from a walk over both kinds of links, so every id on it can be looked up
        // in the two maps above.
        Page<AoContributor> aliases = aliasesDao.getAliases(commitsDao.getAoContributor(user), request);

        Iterable<EmailAlias> emailAliases = StreamSupport.stream(aliases.getValues().spliterator(), false)
                .map(contributor -> {
                    int id = contributor.getID();
                    boolean isComputed = !computedAliases.get(id).isEmpty();
                    boolean hasBase = !baseAliases.get(id).isEmpty();
                    String email = contributor.getEmail();
                    // Automatic means the link comes only from a matching email with no stored
                    // alias row. For example, computed links {3} with no base links gives true,
                    // while any base link gives false.
                    boolean automatically = isComputed && !hasBase;
                    return new EmailAlias(email, automatically);
                })
                .collect(Collectors.toList());

        // The source page's last-page flag is carried over, so the mapped page pages the same way.
        return PageUtils.createPage(emailAliases, aliases.getIsLastPage(), request);
    }

    public void removeEmailAlias(ApplicationUser user, String email) {
        // The contributor is found by the user's display name paired with the given email. Every
        // stored row where it is the slave is then deleted, whatever master owns it.
        AoContributor contributor = commitsDao.getAoContributor(new SimplePerson(user.getDisplayName(), email));
        aliasesDao.removeAlias(contributor);
    }

    public Optional<AoContributor> addEmailAlias(ApplicationUser user, String email) {
        AoContributor from = commitsDao.getAoContributor(user);
        // Every contributor matching the display name and email is fetched. At least one must
        // match, because the first match becomes the new slave.
        List<AoContributor> tos = commitsDao.getAoContributors(new SimplePerson(user.getDisplayName(), email));

        List<Integer> ids = tos.stream().map(Entity::getID).collect(Collectors.toList());

        // If any of these ids is already a slave, its master's contributor record is returned and
        // nothing is added.
        Optional<AoContributor> contributor = aliasesDao.anyAlias(ids)
                .map(ownerId -> commitsDao.getContributors(Sets.newHashSet(ownerId)).get(ownerId));

        if (!contributor.isPresent()) {
            aliasesDao.addAlias(from, tos.get(0));
        }

        return contributor;
    }
}
