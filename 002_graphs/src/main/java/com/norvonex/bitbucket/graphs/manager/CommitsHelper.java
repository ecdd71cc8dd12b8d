/*
 * Filters indexed commits down to those whose repository is not a fork. Each repository is checked
 * once under elevated read permission, and the answer is cached for the life of the consumer that
 * does the filtering.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.SecurityService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class CommitsHelper {
    private RepositoryHelper repositoryHelper;
    private SecurityService securityService;

    public CommitsHelper(RepositoryHelper repositoryHelper, SecurityService securityService) {
        this.repositoryHelper = repositoryHelper;
        this.securityService = securityService;
    }

    /**
     * Keeps the input order and drops commits from forked or unresolvable repositories.
     */
    public List<AoCommit> excludeForksCommits(List<AoCommit> source) {
        List<AoCommit> filtered = Lists.newArrayList();
        source.forEach(computeIfOriginCommit(filtered::add));
        return filtered;
    }

    /**
     * Each call creates a fresh cache, so one returned consumer looks up each repository id only
     * once. For example, commits from repositories 5, 5 and 8 cause two lookups. The lookup runs
     * with REPO_READ granted, so the fork check does not depend on the current user's access.
     */
    public Consumer<AoCommit> computeIfOriginCommit(Consumer<AoCommit> processor) {
        Map<Integer, Boolean> cached = Maps.newHashMap();
        // Missing repositories are treated as forks
        Function<Integer, Boolean> isFork = id -> securityService.withPermission(Permission.REPO_READ, "Getting repository from filtered fork commits")
                .call(() -> repositoryHelper.getRepository(id).map(Repository::isFork).orElse(true));

        return commit -> {
            if (!cached.computeIfAbsent(commit.getRepositoryId(), isFork)) {
                processor.accept(commit);
            }
        };
    }
}
