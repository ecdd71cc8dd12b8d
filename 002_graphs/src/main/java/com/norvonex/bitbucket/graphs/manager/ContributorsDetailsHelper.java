/*
 * Turns groups of contributor ids, where each group is one person's aliases, into display objects.
 * The contributors for all groups are loaded in one DAO call, then split back into their groups.
 * Each non-empty group becomes either a REST person or an author entity. Both kinds carry a meta
 * map from each alias id to its email.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.rest.user.RestPerson;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.user.SimplePerson;
import com.norvonex.bitbucket.graphs.entity.contributors.repository.ContributorAuthorEntity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ContributorsDetailsHelper {
    private UserHelper userHelper;
    private CommitsDao commitsDao;

    public ContributorsDetailsHelper(UserHelper userHelper, CommitsDao commitsDao) {
        this.userHelper = userHelper;
        this.commitsDao = commitsDao;
    }

    public List<ContributorAuthorEntity> getDetails(final List<Set<Integer>> contributorsIds) {
        return transformTo(contributorsIds, this::getAuthor);
    }

    public List<RestPerson> getCommitters(final List<Set<Integer>> contributorsIds) {
        return transformTo(contributorsIds, this::getRestPerson);
    }

    /**
     * Ids not found by the DAO are dropped, and groups left empty are skipped, so the result can
     * be shorter than the input. For example, groups [{1,2},{3}] where only id 1 exists yield one
     * element.
     */
    private <T> List<T> transformTo(final List<Set<Integer>> contributorsIds, final Function<List<AoContributor>, T> transformer) {
        Map<Integer, AoContributor> contributors = commitsDao.getContributors(contributorsIds.stream().flatMap(Collection::stream).collect(Collectors.toSet()));

        return contributorsIds.stream().map(ids -> ids.stream().map(contributors::get).filter(Objects::nonNull).collect(Collectors.toList()))
                .filter(group -> !group.isEmpty()).map(transformer).collect(Collectors.toList());
    }

    /**
     * The name and email come from the first contributor in the group's iteration order. In meta,
     * a null email becomes an empty string.
     */
    private RestPerson getRestPerson(final List<AoContributor> contributors) {
        Map<Integer, String> meta = contributors.stream().collect(Collectors.toMap(AoContributor::getID, c -> StringUtils.defaultString(c.getEmail())));
        final AoContributor contributor = contributors.get(0);
        final RestPerson person = new RestPerson();
        person.put("name", contributor.getName());
        person.put("emailAddress", contributor.getEmail());
        person.put("meta", meta);
        return person;
    }

    /**
     * Prefers the first alias whose email exactly matches, case-sensitively, the email of a user
     * found for it. Otherwise it falls back to the first alias. The fallback inside orElse is
     * evaluated on every call, so getContributor always runs for the first alias. An empty list
     * makes get() throw, and transformTo never passes one.
     */
    public ContributorAuthorEntity getAuthor(final List<AoContributor> contributors) {
        Map<Integer, String> meta = contributors.stream().collect(Collectors.toMap(AoContributor::getID, c -> StringUtils.defaultString(c.getEmail())));
        Function<AoContributor, ContributorAuthorEntity> toAuthor = c -> new ContributorAuthorEntity(userHelper.getContributor(new SimplePerson(c.getName(), c.getEmail())), meta);
        Predicate<AoContributor> isUser = c -> userHelper.findUserByEmail(c.getEmail()).map(Person::getEmailAddress).filter(email -> email.contentEquals(c.getEmail())).isPresent();
        return contributors.stream().filter(isUser).map(toAuthor).findFirst().orElse(contributors.stream().findFirst().map(toAuthor).get());
    }
}
