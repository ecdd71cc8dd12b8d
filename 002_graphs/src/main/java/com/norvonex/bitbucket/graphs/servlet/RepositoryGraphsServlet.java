/*
 * Serves the graph page of one repository on top of the shared graphs servlet base class. Every
 * request value, from the repository to the graph, project key, slug and ref, is resolved through
 * the graph attributes service, and that service also builds the template context. In doGet the
 * license manager decides whether the request goes on to the base class or is redirected to the
 * graph's address without a ref.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.bitbucket.graphs.manager.GraphAttributesService;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RepositoryGraphsServlet extends AbstractGraphsServlet {
    private final GraphAttributesService graphAttributesService;

    public RepositoryGraphsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                   AuthenticationContext authenticationContext,
                                   NavBuilder navBuilder,
                                   ApplicationPropertiesService propertiesService,
                                   ClusterService clusterService,
                                   GraphsLicenseManager licenseManager,
                                   GraphAttributesService graphAttributesService,
                                   UserTimeZoneSupplier timeZoneSupplier) {

        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);

        this.graphAttributesService = graphAttributesService;
    }

    @Override
    public Boolean isPublicResource(HttpServletRequest request) {
        // A repository counts as public when it or its project is public; if no repository can be
        // resolved from the request, the answer is false.
        return graphAttributesService.getRepository(request).map(r -> r.isPublic() || r.getProject().isPublic()).orElse(false);
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // The path segments are graph, project key and repository slug, in that order, followed by
        // the ref as a query parameter, all built without the context path.
        return navBuilder.pluginServlets().path("graphs")
                .path(graphAttributesService.getGraph(request), graphAttributesService.getProjectKey(request), graphAttributesService.getRepoSlug(request))
                .withParam(Constants.REF_KEY, graphAttributesService.getRefId(request))
                .buildRelNoContext();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Without a featured license only the all-branches ref is rendered. The ref id is compared
        // with contentEquals, so it must not be null on this path.
        if (licenseManager.isFeaturedLicense() || graphAttributesService.getRefId(request).contentEquals("all-branches")) {
            super.doGet(request, response);
        } else {
            // The redirect target keeps graph, project and slug but drops the ref parameter, and
            // unlike getNext it is built with buildRelative instead of buildRelNoContext.
            String graphsPath = navBuilder.pluginServlets().path("graphs").
                    path(graphAttributesService.getGraph(request),
                            graphAttributesService.getProjectKey(request),
                            graphAttributesService.getRepoSlug(request)).
                    buildRelative();
            response.sendRedirect(graphsPath);
        }
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        return graphAttributesService.getRepositoryGraphContext(request);
    }

    @Override
    public String getTemplateName() {
        return "Graph.Repository.graphTabPane";
    }
}
