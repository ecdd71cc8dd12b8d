/*
 * Reads commits from a repository through the SCM command API and stores them through
 * GraphsService. Both entry points run with REPO_READ granted, look up the repository by id, and
 * do nothing if it no longer exists. A full index walks every commit reachable from any ref head;
 * a range index walks only the commits reachable from toHash but not from fromHash. Either way the
 * commits are buffered in a Commits object whose diff summary is computed only when requested.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.commit.CommitCallback;
import com.atlassian.bitbucket.commit.CommitsBetweenRequest;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.CommitsCommandParameters;
import com.atlassian.bitbucket.scm.ScmService;
import com.atlassian.bitbucket.user.SecurityService;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.service.DiffService;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsIndexingService {

    private static final Logger log = LoggerFactory.getLogger(GraphsIndexingService.class);

    private SecurityService securityService;
    private ScmService scm;
    private DiffService diffService;
    private RepositoryHelper repositoryHelper;
    private GraphsService graphsService;

    public GraphsIndexingService(
            SecurityService securityService,
            ScmService scm,
            DiffService diffService,
            RepositoryHelper repositoryHelper,
            GraphsService graphsService
    ) {
        this.securityService = securityService;
        this.scm = scm;
        this.diffService = diffService;
        this.repositoryHelper = repositoryHelper;
        this.graphsService = graphsService;
    }

    public void index(Integer repositoryId) {
        security(() -> repositoryHelper.getRepository(repositoryId).ifPresent(this::internalIndex));
    }

    public void index(Integer repositoryId, String fromHash, String toHash) {
        security(() -> repositoryHelper.getRepository(repositoryId).ifPresent(repository -> internalIndex(repository, fromHash, toHash)));
    }

    private void internalIndex(Repository repository) {
        // A set, so refs pointing at the same commit add it once; a repository with no refs has
        // nothing to index and returns early.
        Set<String> latestCommits = repositoryHelper.findRefs(repository).map(Ref::getLatestCommit).collect(Collectors.toSet());
        if (latestCommits.isEmpty()) return;
        CommitsBetweenRequest request = new CommitsBetweenRequest.Builder(repository)
                .include(latestCommits)
                .build();
        Commits commits = new Commits();
        streamCommits(request, commits::add);
        log.warn("(()) -> {}", commits.size());
        commits.diffs(() -> diffService.shortstat(repository));
        graphsService.addCommits(repository, commits);
    }

    private void internalIndex(Repository repository, String fromHash, String toHash) {
        // Same selection as git log fromHash..toHash: commits in toHash's history minus those in
        // fromHash's history.
        CommitsBetweenRequest request = new CommitsBetweenRequest.Builder(repository)
                .include(toHash)
                .exclude(fromHash)
                .build();
        Commits commits = new Commits();
        streamCommits(request, commits::add);
        log.warn("(()) -> {}", commits.size());
        // The diff summary is limited to the collected commits, unlike the full index, which
        // summarises the whole repository.
        commits.diffs(() -> diffService.shortstat(commits));
        graphsService.addCommits(repository, commits);
    }

    private void streamCommits(CommitsBetweenRequest request, CommitCallback callback) {
        // Each commit is handed to the callback as it is read, rather than being collected by the
        // command.
        Command command = scm.getCommandFactory(request.getRepository()).commits(new CommitsCommandParameters.Builder(request).build(), callback);
        // Both limits are 20 minutes, passed as 1200 seconds.
        command.setExecutionTimeout(TimeUnit.MINUTES.toSeconds(20));
        command.setIdleTimeout(TimeUnit.MINUTES.toSeconds(20));
        command.call();
    }

    private void security(Runnable runnable) {
        // REPO_READ is granted only while the runnable runs; the string is the reason given for
        // the elevation.
        securityService.withPermission(
                Permission.REPO_READ, "Indexing repository for Awesome Graphs"
        ).call(() -> {
            runnable.run();
            return null;
        });
    }
}
