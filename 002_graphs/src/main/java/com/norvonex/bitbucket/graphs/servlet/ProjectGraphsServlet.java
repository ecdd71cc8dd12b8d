/*
 * Renders the graph tab pane for a project, delegating every request-dependent value to
 * GraphAttributesService: the project used for the public check, the parts of the return address
 * and the template data. A page for a public project is shown without login; otherwise anonymous
 * users are redirected to login with a return address rebuilt from the same graph, project key,
 * repository slug and ref.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.bitbucket.graphs.manager.GraphAttributesService;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProjectGraphsServlet extends AbstractGraphsServlet {
    /**
     * Source of all request parsing for this servlet; no request parameter is read directly here.
     */
    private final GraphAttributesService graphAttributesService;

    public ProjectGraphsServlet(SoyTemplateRenderer templateRenderer,
                                AuthenticationContext context,
                                NavBuilder navBuilder,
                                ApplicationPropertiesService propertiesService,
                                ClusterService clusterService,
                                GraphsLicenseManager licenseManager,
                                GraphAttributesService graphAttributesService,
                                UserTimeZoneSupplier timeZoneSupplier) {
        super(templateRenderer, context, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.graphAttributesService = graphAttributesService;
    }

    @Override
    public Boolean isPublicResource(HttpServletRequest request) {
        // A request whose project cannot be resolved counts as not public, so an anonymous user is
        // sent to login rather than shown the page.
        return graphAttributesService.getProject(request).map(Project::isPublic).orElse(false);
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // Builds project-graphs/{graph}/{projectKey}/{repoSlug} with the ref id as a query
        // parameter, the three path parts taken from the service in that order.
        return navBuilder.pluginServlets()
            .path("project-graphs")
            .path(
                graphAttributesService.getGraph(request),
                graphAttributesService.getProjectKey(request),
                graphAttributesService.getRepoSlug(request)
            )
            .withParam(Constants.REF_KEY, graphAttributesService.getRefId(request))
            .buildRelNoContext();
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        // The service's map is returned as is; doGet then adds licenseAttributes to it, so that
        // map has to accept new entries.
        return graphAttributesService.getProjectGraphContext(request);
    }

    @Override
    public String getTemplateName() {
        return "Graph.Project.graphTabPane";
    }
}
