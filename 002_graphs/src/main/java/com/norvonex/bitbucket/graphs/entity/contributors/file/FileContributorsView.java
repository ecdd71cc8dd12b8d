/*
 * Builds a per-file contributor list from blame results, merging authors who are aliases of one
 * another into a single entry. Blames are grouped by author, and each author is mapped to its
 * stored contributor record. ContributorsIdsHelper then expands those record ids into alias
 * groups. For every group, the builder sums spanned lines and collects distinct commit ids across
 * all persons and blames behind it, then adds one FileContributorView. getContributors returns
 * them sorted by that view's ordering.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.file;

import com.atlassian.bitbucket.content.Blame;
import com.atlassian.bitbucket.user.Person;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.ContributorsIdsHelper;
import com.norvonex.bitbucket.graphs.entity.GraphView;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.manager.ContributorsDetailsHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

import net.java.ao.Entity;

public class FileContributorsView implements GraphView {
    private List<FileContributorView> contributors = Lists.newArrayList();

    public void addContributor(FileContributorView contributor) {
        contributors.add(contributor);
    }

    @XmlElement(name = "values")
    public List<FileContributorView> getContributors() {
        // Returns a freshly sorted copy on each call and leaves the insertion-ordered list
        // unchanged; the order follows FileContributorView.compareTo, with most lines first.
        return Ordering.natural().sortedCopy(contributors);
    }

    public static class Builder {
        private ContributorsDetailsHelper detailsHelper;
        private CommitsDao commitsDao;
        private ContributorsIdsHelper idsHelper;
        private List<Blame> blames;

        public Builder(ContributorsDetailsHelper detailsHelper, CommitsDao commitsDao,
                       ContributorsIdsHelper idsHelper) {
            this.detailsHelper = detailsHelper;
            this.commitsDao = commitsDao;
            this.idsHelper = idsHelper;
        }

        public Builder blames(List<Blame> blames) {
            this.blames = blames;
            return this;
        }

        /**
         * blames must be set before build(), as Multimaps.index reads it directly and rejects null
         * elements or null authors.
         */
        public FileContributorsView build() {
            ListMultimap<Person, Blame> blamesByPerson = Multimaps.index(blames, Blame::getAuthor);
            Map<Person, AoContributor> aoContributors = commitsDao.getAoContributors(blamesByPerson.keySet());
            // Inverts the person-to-record map so each record lists every person mapped to it,
            // since several blame identities can share one contributor record.
            ListMultimap<AoContributor, Person> persons = Multimaps.index(aoContributors.keySet(),
                                                                          aoContributors::get);
            Set<Integer> personIds = persons.keySet()
                                            .stream()
                                            .map(Entity::getID)
                                            .collect(Collectors.toSet());
            // Each returned set is one alias group of contributor ids, and each group becomes
            // exactly one output entry.
            List<Set<Integer>> contributorsIds = idsHelper.resolveIds(personIds);
            Set<Integer> aliasesIds = contributorsIds.stream()
                                                     .flatMap(Collection::stream)
                                                     .collect(Collectors.toSet());
            // Loads records for every id in every group, which can include aliases absent from
            // this file's blame.
            Map<Integer, AoContributor> contributorsById = commitsDao.getContributors(aliasesIds);
            FileContributorsView fileContributorsView = new FileContributorsView();
            contributorsIds.stream()
                           .map(ids -> ids.stream()
                                          .map(contributorsById::get)
                                          .collect(Collectors.toList()))
                           .forEach(contributors -> {
                               ContributorStat contributorStat = new ContributorStat();
                               // An alias with no persons in this file gets an empty list from
                               // persons.get, so it adds nothing to the sums but still belongs to
                               // the group passed to the view builder.
                               contributors.stream()
                                           .flatMap(contributor -> persons.get(contributor).stream())
                                           .flatMap(person -> blamesByPerson.get(person).stream())
                                           .forEach(blame -> {
                                               // Commit ids go into a set, so a commit behind
                                               // several blamed spans counts once while lines add
                                               // up every span; for example, two spans of 3 and 5
                                               // lines from one commit give 8 lines and 1 commit.
                                               contributorStat.addCommit(blame.getCommitId());
                                               contributorStat.addLines(blame.getSpannedLines());
                                           });
                               fileContributorsView.addContributor(new FileContributorView.Builder(detailsHelper)
                                                                           .contributors(contributors)
                                                                           .commits(contributorStat.getCommits())
                                                                           .lines(contributorStat.getLines())
                                                                           .build());
                           });
            return fileContributorsView;
        }
    }

    /**
     * Mutable accumulator for one alias group, holding the spanned-line total and the distinct
     * commit ids; it is handed to FileContributorView.Builder, which keeps only the set's size.
     */
    static class ContributorStat {
        private int lines = 0;
        private Set<String> commits = Sets.newHashSet();

        public int getLines() {
            return lines;
        }

        public void addLines(int lines) {
            this.lines += lines;
        }

        public Set<String> getCommits() {
            return commits;
        }

        public void addCommit(String commit) {
            commits.add(commit);
        }
    }
}
