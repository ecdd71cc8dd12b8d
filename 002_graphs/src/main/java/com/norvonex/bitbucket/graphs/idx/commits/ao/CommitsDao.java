package com.norvonex.bitbucket.graphs.idx.commits.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.Person;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.idx.commits.Commits;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.service.Diff;
import com.norvonex.bitbucket.graphs.service.Diffs;
import com.norvonex.bitbucket.graphs.util.AoUtils;
import com.norvonex.bitbucket.graphs.util.CommitsUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import static com.atlassian.bitbucket.ao.AoUtils.newQuery;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.CONTRIBUTOR_ID_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.DATE_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.HASH_ID_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.LINES_ADDED_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.LINES_DELETED_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.PARENT_HASH_IDS_COLUMN;
import static com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit.REPOSITORY_ID_COLUMN;

public class CommitsDao extends AbstractAoDao {

    private DateTimeService dateTimeService;

    public CommitsDao(ActiveObjects ao, DateTimeService dateTimeService) {
        super(ao);
        this.dateTimeService = dateTimeService;
    }

    /**
     * Stores the commits that this repository has no row for yet. Diffs are read only when there
     * is something to store, because reading them runs git.
     */
    public void addCommits(Repository repository, Commits commits) {
        if (commits.isEmpty()) {
            return;
        }
        Integer repositoryId = repository.getId();
        Map<String, Commit> byHash = commits.map();
        Set<String> stored = getStoredHashes(repositoryId, byHash.keySet());
        List<Commit> missing = byHash.values().stream()
                .filter(commit -> !stored.contains(commit.getId()))
                .collect(Collectors.toList());
        if (missing.isEmpty()) {
            return;
        }
        Diffs diffs = commits.diffs();
        // Keyed by e-mail, so each author is looked up once per batch.
        Map<String, AoContributor> contributors = Maps.newHashMap();
        for (Commit commit : missing) {
            Person author = commit.getAuthor();
            AoContributor contributor = contributors.computeIfAbsent(
                    AoUtils.trim(author.getEmailAddress()), email -> getAoContributor(author));
            Diff diff = diffs.get(commit);
            // Map keys are raw column names and must match the constants in AoCommit.
            ao.create(AoCommit.class,
                    ImmutableMap.<String, Object>builder()
                            .put(REPOSITORY_ID_COLUMN, repositoryId)
                            .put(HASH_ID_COLUMN, commit.getId())
                            .put(PARENT_HASH_IDS_COLUMN, CommitsUtil.parents(commit.getParents()))
                            .put(DATE_COLUMN, commit.getAuthorTimestamp().getTime())
                            .put(CONTRIBUTOR_ID_COLUMN, contributor.getID())
                            .put(LINES_ADDED_COLUMN, diff.added())
                            .put(LINES_DELETED_COLUMN, diff.deleted())
                            .build());
        }
    }

    /**
     * Contributors stay: other repositories and aliases may refer to them.
     */
    public void deleteCommits(Repository repository) {
        ao.deleteWithSQL(AoCommit.class, REPOSITORY_ID_COLUMN + " = ?", repository.getId());
        // Raw SQL bypasses the entity cache, so flush it before loading entities again.
        ao.flushAll();
    }

    public Integer getCommitsCount(Query query) {
        return ao.count(AoCommit.class, query);
    }

    /**
     * Every matching row, duplicates across repositories and merge commits included.
     */
    public List<AoCommit> getRawCommits(Query query) {
        return Lists.newArrayList(ao.find(AoCommit.class, query));
    }

    /**
     * Keeps the first row of each hash in query order, so a commit held by several repositories
     * appears once.
     */
    public List<AoCommit> getDistinctCommits(Query query) {
        List<AoCommit> commits = Lists.newArrayList();
        streamCommits(query, commits::add);
        return commits.stream().filter(CommitsUtil.distinctByHash()).collect(Collectors.toList());
    }

    /**
     * Rows go to the consumer as they are read, without first collecting them into a list.
     */
    public void streamCommits(Query query, Consumer<AoCommit> consumer) {
        ao.stream(AoCommit.class, query, consumer::accept);
    }

    /**
     * Hash of the most recently stored commit of these repositories, by row id, so any newly
     * indexed commit changes it. Empty while none of them has a stored commit.
     */
    public Optional<String> getLatestCommit(List<Repository> repositories) {
        Set<Integer> ids = repositories.stream().map(Repository::getId).collect(Collectors.toSet());
        return AoUtils.byChunks(ids).stream()
                .map(chunk -> latest(newQuery(AoCommit.ID_COLUMN, HASH_ID_COLUMN)
                        .where(REPOSITORY_ID_COLUMN + " IN (" + AoUtils.placeholders(chunk) + ")", chunk.toArray())))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .max(Comparator.comparingInt(AoCommit::getID))
                .map(AoCommit::getHashId);
    }

    /**
     * Hash of the most recently stored commit of any repository, or "" when nothing is stored.
     */
    public String getLatestCommit() {
        return latest(newQuery(AoCommit.ID_COLUMN, HASH_ID_COLUMN)).map(AoCommit::getHashId).orElse("");
    }

    /**
     * Commits of every repository authored after DateTimeService.toMonthAgoMilli(). A commit with
     * more than one parent has more than 40 characters of parents, as CommitsUtil.isMergeCommit
     * tells, and is left out here by the query.
     */
    public void notMergeCommitsLastMonth(Consumer<AoCommit> consumer) {
        Query query = newQuery(AoCommit.ID_COLUMN, REPOSITORY_ID_COLUMN, HASH_ID_COLUMN, PARENT_HASH_IDS_COLUMN, DATE_COLUMN, CONTRIBUTOR_ID_COLUMN)
                .where(DATE_COLUMN + " > ? AND (" + PARENT_HASH_IDS_COLUMN + " IS NULL OR LENGTH(" + PARENT_HASH_IDS_COLUMN + ") <= ?)",
                        dateTimeService.toMonthAgoMilli(), 40);
        streamCommits(query, consumer);
    }

    /**
     * The first contributor, by id, whose e-mail is exactly the person's. One is created with the
     * person's name and e-mail when there is none, so the result is never null.
     */
    public AoContributor getAoContributor(Person person) {
        String email = AoUtils.trim(person.getEmailAddress());
        Query query = newQuery(AoContributor.ID_COLUMN, AoContributor.NAME_COLUMN, AoContributor.EMAIL_COLUMN);
        if (email == null) {
            query.where(AoContributor.EMAIL_COLUMN + " IS NULL");
        } else {
            query.where(AoContributor.EMAIL_COLUMN + " = ?", email);
        }
        query.order(AoContributor.ID_COLUMN + " ASC").limit(1);
        return Arrays.stream(ao.find(AoContributor.class, query)).findFirst()
                .orElseGet(() -> createContributor(person));
    }

    /**
     * Maps each person to getAoContributor(person), in the set's order.
     */
    public <T extends Person> Map<T, AoContributor> getAoContributors(Set<T> persons) {
        Map<T, AoContributor> contributors = Maps.newLinkedHashMap();
        persons.forEach(person -> contributors.put(person, getAoContributor(person)));
        return contributors;
    }

    /**
     * Every contributor whose e-mail equals the person's when case is ignored, by id. One is
     * created when there is none, so the list is never empty.
     */
    public List<AoContributor> getAoContributors(Person person) {
        String email = AoUtils.trim(person.getEmailAddress());
        if (email == null) {
            return Lists.newArrayList(getAoContributor(person));
        }
        Query query = newQuery(AoContributor.ID_COLUMN, AoContributor.NAME_COLUMN, AoContributor.EMAIL_COLUMN)
                .where("LOWER(" + AoContributor.EMAIL_COLUMN + ") = ?", email.toLowerCase())
                .order(AoContributor.ID_COLUMN + " ASC");
        List<AoContributor> contributors = Lists.newArrayList(ao.find(AoContributor.class, query));
        if (contributors.isEmpty()) {
            contributors.add(createContributor(person));
        }
        return contributors;
    }

    /**
     * Unknown ids have no entry in the map.
     */
    public Map<Integer, AoContributor> getContributors(Set<Integer> ids) {
        Map<Integer, AoContributor> contributors = Maps.newHashMap();
        for (Set<Integer> chunk : AoUtils.byChunks(ids)) {
            Query query = newQuery(AoContributor.ID_COLUMN, AoContributor.NAME_COLUMN, AoContributor.EMAIL_COLUMN)
                    .where(AoContributor.ID_COLUMN + " IN (" + AoUtils.placeholders(chunk) + ")", chunk.toArray());
            for (AoContributor contributor : ao.find(AoContributor.class, query)) {
                contributors.put(contributor.getID(), contributor);
            }
        }
        return contributors;
    }

    private AoContributor createContributor(Person person) {
        return ao.create(AoContributor.class,
                new DBParam(AoContributor.NAME_COLUMN, AoUtils.trim(person.getName())),
                new DBParam(AoContributor.EMAIL_COLUMN, AoUtils.trim(person.getEmailAddress())));
    }

    private Optional<AoCommit> latest(Query query) {
        query.order(AoCommit.ID_COLUMN + " DESC").limit(1);
        return Arrays.stream(ao.find(AoCommit.class, query)).findFirst();
    }

    /**
     * The hashes among the given ones that this repository already has rows for.
     */
    private Set<String> getStoredHashes(Integer repositoryId, Set<String> hashes) {
        Set<String> stored = Sets.newHashSet();
        for (Collection<String> chunk : AoUtils.byChunks(hashes)) {
            List<Object> params = Lists.newArrayList();
            params.add(repositoryId);
            params.addAll(chunk);
            Query query = newQuery(AoCommit.ID_COLUMN, HASH_ID_COLUMN)
                    .where(REPOSITORY_ID_COLUMN + " = ? AND " + HASH_ID_COLUMN + " IN (" + AoUtils.placeholders(chunk) + ")", params.toArray());
            streamCommits(query, commit -> stored.add(commit.getHashId()));
        }
        return stored;
    }
}
