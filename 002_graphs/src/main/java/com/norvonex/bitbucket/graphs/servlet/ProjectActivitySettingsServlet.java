/*
 * Renders the activity settings page of one project, chosen by the project key request parameter.
 * The servlet looks the project up through ProjectService and asks GraphsSettingsService whether
 * pull requests are disabled for it; both values go into the template data. Anonymous users are
 * redirected to login and sent back to the same servlet with the same project key.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.settings.GraphsSettingsService;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProjectActivitySettingsServlet extends AbstractGraphsServlet {
    /**
     * Resolves the project named in the request on each GET.
     */
    private final ProjectService projectService;
    /**
     * Supplies the per-project pull request flag shown on the page.
     */
    private final GraphsSettingsService graphsSettingsService;

    public ProjectActivitySettingsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                          AuthenticationContext authenticationContext,
                                          NavBuilder navBuilder,
                                          ApplicationPropertiesService propertiesService,
                                          ClusterService clusterService,
                                          GraphsLicenseManager licenseManager,
                                          ProjectService projectService,
                                          GraphsSettingsService graphsSettingsService,
                                          UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.projectService = projectService;
        this.graphsSettingsService = graphsSettingsService;
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // Copies the project key parameter unchanged into the return address, so the user comes
        // back to the same project's settings.
        return navBuilder.pluginServlets()
                .path("graphs-project-activity")
                .withParam(Constants.PROJECT_KEY, request.getParameter(Constants.PROJECT_KEY))
                .buildRelNoContext();
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        Project project = getProject(request);
        context.put("project", project);
        // getProject runs first, so the settings lookup only ever receives a project that was
        // found.
        context.put("disablePullRequests", graphsSettingsService.isDisablePullRequests(project));
        return context;
    }

    @Override
    public String getTemplateName() {
        return "Graph.Project.Settings.activity";
    }

    private Project getProject(HttpServletRequest request) {
        // checkNotNull throws NullPointerException when no project matches the key, including when
        // the parameter is missing; doGet does not wrap it, so it leaves the servlet as a runtime
        // error.
        return Preconditions.checkNotNull(projectService.getByKey(request.getParameter(Constants.PROJECT_KEY)));
    }
}
