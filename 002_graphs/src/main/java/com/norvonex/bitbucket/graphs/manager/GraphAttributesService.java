/*
 * Builds the model maps for the project-level and repository-level graph pages from one HTTP
 * request. The path info is read as graph/projectKey[/repoSlug], and the ref comes from the refId
 * query parameter. Both context methods resolve the project first, then the repository, then the
 * ref, and return an empty map when the project can't be read. A slug equal to
 * Constants.ALL_REPOSITORIES and a ref id equal to Constants.ALL_BRANCHES get synthetic objects
 * from RepositoryAttributes instead of real lookups.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.entity.ViewRef;
import com.norvonex.bitbucket.graphs.entity.ViewRefType;
import com.norvonex.bitbucket.graphs.settings.GraphsSettingsService;
import com.norvonex.bitbucket.graphs.util.Constants;
import com.norvonex.bitbucket.graphs.util.RequestUtils;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphAttributesService {
    private static final Logger log = LoggerFactory.getLogger(GraphAttributesService.class);

    private ProjectService projectService;
    private I18nService i18nService;
    private RepositoryService repositoryService;
    private RefService refService;
    private AuthenticationContext authenticationContext;
    private PermissionService permissionService;
    private GraphsSettingsService graphsSettingsService;
    private RepositoryAttributes repositoryAttributes;

    public GraphAttributesService(ProjectService projectService,
                                  I18nService i18nService,
                                  RepositoryService repositoryService,
                                  RefService refService,
                                  AuthenticationContext authenticationContext,
                                  PermissionService permissionService,
                                  GraphsSettingsService graphsSettingsService,
                                  RepositoryAttributes repositoryAttributes) {
        this.projectService = projectService;
        this.i18nService = i18nService;
        this.repositoryService = repositoryService;
        this.refService = refService;
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.graphsSettingsService = graphsSettingsService;
        this.repositoryAttributes = repositoryAttributes;
    }

    /**
     * The ref goes under "branch" here but under "ref" in getRepositoryGraphContext, so the two
     * page templates read different keys. A slug that names no repository, or a refId that
     * resolves to nothing, throws NullPointerException out of this method rather than leaving the
     * entry out.
     */
    public Map<String, Object> getProjectGraphContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        getProject(request).ifPresent(project -> {
            Repository repository = getRepository(project, getRepoSlug(request));

            context.put("project", project);
            context.put("repository", repository);
            context.put("branch", getRef(repository, getRefId(request)));
            context.put("graphAttributes", getRestParameters(request));
            context.put("metaAttributes", ImmutableMap.of(
                    "disablePullRequests", graphsSettingsService.isDisablePullRequests(project),
                    "isProjectAdmin", permissionService.hasProjectPermission(authenticationContext.getCurrentUser(), project, Permission.PROJECT_ADMIN)
            ));
        });

        return context;
    }

    /**
     * Follows the same steps as the project variant, except that getRepository(request) already
     * turns the project into its repository, and the admin flag checks REPO_ADMIN on that
     * repository.
     */
    public Map<String, Object> getRepositoryGraphContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        getRepository(request).ifPresent(repository -> {
            context.put("repository", repository);
            context.put("ref", getRef(repository, getRefId(request)));
            context.put("graphAttributes", getRestParameters(request));
            context.put("metaAttributes", ImmutableMap.of(
                    "disablePullRequests", graphsSettingsService.isDisablePullRequests(repository),
                    "isRepoAdmin", permissionService.hasRepositoryPermission(authenticationContext.getCurrentUser(), repository, Permission.REPO_ADMIN)
            ));
        });
        return context;
    }

    /**
     * Expects path info with at least two segments: "/commits/PROJ" gives "PROJ", while a single
     * segment has no index 1.
     */
    public String getProjectKey(HttpServletRequest request) {
        return getParts(request)[1];
    }

    /**
     * Path info "//PROJ" yields an empty first segment, so Constants.DEFAULT_GRAPH is returned.
     */
    public String getGraph(HttpServletRequest request) {
        return StringUtils.defaultIfEmpty(getParts(request)[0], Constants.DEFAULT_GRAPH);
    }

    /**
     * String.split drops trailing empty segments, so "/commits/PROJ/" gives two parts and falls
     * back like "/commits/PROJ". Four or more segments also fall back; only exactly three, as in
     * "/commits/PROJ/repo", select a named repository.
     */
    public String getRepoSlug(HttpServletRequest request) {
        String[] parts = getParts(request);
        return parts.length == 3 ? StringUtils.defaultIfEmpty(parts[2], Constants.ALL_REPOSITORIES) : Constants.ALL_REPOSITORIES;
    }

    /**
     * A missing or empty refId parameter becomes "all-branches".
     */
    public String getRefId(HttpServletRequest request) {
        return StringUtils.defaultIfEmpty(request.getParameter("refId"), "all-branches");
    }

    /**
     * An AuthorisationException from getByKey is logged with the user's slug, or "Anonymous" when
     * nobody is signed in, and becomes an empty Optional. A null result for an unknown key does
     * the same.
     */
    public Optional<Project> getProject(HttpServletRequest request) {
        String projectKey = getProjectKey(request);
        try {
            return Optional.ofNullable(projectService.getByKey(projectKey));
        } catch (AuthorisationException ignore) {
            String user = Optional.ofNullable(authenticationContext.getCurrentUser())
                    .map(ApplicationUser::getSlug)
                    .orElse("Anonymous");
            log.warn("User '{}' doesn't have access to the project '{}'", user, projectKey);
            return Optional.empty();
        }
    }

    public Optional<Repository> getRepository(HttpServletRequest request) {
        return getProject(request).map(project -> getRepository(project, getRepoSlug(request)));
    }

    /**
     * The graph name from the path is added under Constants.GRAPH_KEY only when mapOfKeys hasn't
     * already put that key in the map.
     */
    private Map<String, Object> getRestParameters(HttpServletRequest request) {
        Map<String, Object> params = RequestUtils.mapOfKeys(request, "type", "from", "to", "zoom", "group", "contributor");
        params.putIfAbsent(Constants.GRAPH_KEY, getGraph(request));
        return params;
    }

    /**
     * The all-repositories slug returns an AllRepositories for the project. Any other slug must
     * name an existing repository in that project, or checkNotNull throws NullPointerException
     * with "Repository not defined".
     */
    private Repository getRepository(Project project, String repoSlug) {
        if (repoSlug.contentEquals(Constants.ALL_REPOSITORIES)) {
            return repositoryAttributes.getAllRepositories(project);
        }
        return Preconditions.checkNotNull(repositoryService.getBySlug(project.getKey(), repoSlug), "Repository not defined");
    }

    /**
     * The all-branches id skips resolution and uses the synthetic branch. An id that resolves to
     * nothing throws NullPointerException with "Ref not defined".
     */
    private ViewRef getRef(Repository repository, String refId) {
        Ref ref;
        if (refId.contentEquals(Constants.ALL_BRANCHES)) {
            ref = repositoryAttributes.getAllBranches();
        } else {
            ref = Preconditions.checkNotNull(refService.resolveRef(new ResolveRefRequest.Builder(repository).refId(refId).build()), "Ref not defined");
        }

        return new ViewRef(ref, getRefTypeView(ref));
    }

    /**
     * Only Branch instances, the synthetic all-branches ref among them, are labelled "branch";
     * every other Ref gets "tag".
     */
    private ViewRefType getRefTypeView(Ref ref) {
        if (ref instanceof Branch) {
            return new ViewRefType("branch", i18nService.getMessage("bitbucket.web.revisionref.branch.name"));
        } else {
            return new ViewRefType("tag", i18nService.getMessage("bitbucket.web.revisionref.tag.name"));
        }
    }

    /**
     * The leading slash is dropped before splitting, so "/commits/PROJ/repo" becomes ["commits",
     * "PROJ", "repo"].
     */
    private String[] getParts(HttpServletRequest request) {
        return request.getPathInfo().substring(1).split("/");
    }
}
