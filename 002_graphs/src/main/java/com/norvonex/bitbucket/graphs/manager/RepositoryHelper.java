/*
 * Gathers repository, ref and permission lookups for the graph code. Listings of all repositories
 * and of a repository's refs page through Bitbucket's services via PagesUtils under escalation.
 * Per-project listings and single lookups run with the caller's own permissions. Single lookups
 * report an absent result as an empty Optional rather than throwing.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefOrder;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryBranchesRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.repository.RepositoryTagsRequest;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.PageProvider;
import com.norvonex.bitbucket.graphs.util.PagesUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps repository and ref lookups. findRepositories and findRefs escalate to REPO_READ for each
 * page they fetch.
 */
public class RepositoryHelper {
    private static final Logger log = LoggerFactory.getLogger(RepositoryHelper.class);

    private RepositoryService repositoryService;
    private RefService refService;
    private SecurityService securityService;
    private PermissionService permissionService;

    public RepositoryHelper(RepositoryService repositoryService,
                            RefService refService,
                            SecurityService securityService,
                            PermissionService permissionService) {
        this.repositoryService = repositoryService;
        this.refService = refService;
        this.securityService = securityService;
        this.permissionService = permissionService;
    }

    public boolean isAccessible(Repository repository) {
        return permissionService.isRepositoryAccessible(repository);
    }

    public boolean isEmpty(Repository repository) {
        return repositoryService.isEmpty(repository);
    }

    public Stream<Repository> findRepositories() {
        return escalatedStream("Reading all repositories", repositoryService::findAll);
    }

    /**
     * Branches come first in the service's default order, followed by tags ordered by
     * modification. Both requests are built once and reused for every page.
     */
    public Stream<Ref> findRefs(Repository repository) {
        RepositoryBranchesRequest branchesRequest = new RepositoryBranchesRequest.Builder(repository).build();
        RepositoryTagsRequest tagsRequest = new RepositoryTagsRequest.Builder(repository).order(RefOrder.MODIFICATION).build();

        return Stream.concat(
                escalatedStream("Reading all branches from repository", pageRequest -> refService.getBranches(branchesRequest, pageRequest)),
                escalatedStream("Reading all tags from repository", pageRequest -> refService.getTags(tagsRequest, pageRequest))
        );
    }

    /**
     * A null refId gives an empty Optional without calling the service, and so does an id that
     * resolves to nothing. Any exception from resolution is logged at error level and also gives
     * empty.
     */
    public Optional<Ref> resolveRef(Repository repository, @Nullable String refId) {
        try {
            return Optional.ofNullable(refId)
                    .map(id -> refService.resolveRef(new ResolveRefRequest.Builder(repository).refId(id).build()));
        } catch (Exception e) {
            log.error("Resolve Ref problem", e);
            return Optional.empty();
        }
    }

    /**
     * Accessibility is checked on the id before the fetch, so an inaccessible repository is never
     * loaded. A null id throws from Optional.of.
     */
    public Optional<Repository> getRepository(Integer id) {
        return Optional.of(id)
                .filter(permissionService::isRepositoryAccessible)
                .map(repositoryService::getById);
    }

    /**
     * Unlike GraphAttributesService, an unknown slug gives an empty Optional instead of an
     * exception, and a null slug skips the lookup.
     */
    public Optional<Repository> getRepository(Project project, @Nullable String repoSlug) {
        return Optional.ofNullable(repoSlug)
                .map(slug -> repositoryService.getBySlug(project.getKey(), slug));
    }

    /**
     * Pages through the project's repositories with the current user's permissions and no
     * escalation.
     */
    public List<Repository> getRepositories(Project project) {
        return PagesUtils.pagesToList(request -> repositoryService.findByProjectKey(project.getKey(), request));
    }

    public List<Integer> getRepositoriesIds(Project project) {
        return getRepositories(project).stream().map(Repository::getId).collect(Collectors.toList());
    }

    /**
     * Streams the same pages as getRepositories but keeps only repositories that are not forks.
     */
    public List<Integer> getOriginRepositoriesIds(Project project) {
        return PagesUtils.streamPages(request -> repositoryService.findByProjectKey(project.getKey(), request))
                .filter(repository -> !repository.isFork())
                .map(Repository::getId)
                .collect(Collectors.toList());
    }

    /**
     * The escalation wraps each provider.get call rather than the whole stream, so it applies
     * whenever a page is requested, including pages fetched while the caller consumes the stream.
     */
    private <T> Stream<T> escalatedStream(String reason, PageProvider<T> provider) {
        return PagesUtils.streamPages(request -> securityService.withPermission(Permission.REPO_READ, reason).call(() -> provider.get(request)));
    }
}
