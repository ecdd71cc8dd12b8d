/*
 * Report page for a single project, with the project key read from the first segment of the
 * servlet path. The shared report parameters come from AbstractReportsServlet, and this class
 * supplies the project as the scope object. Login is always required, and the return address
 * rebuilds the same project-reports path from the key.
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
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import javax.servlet.http.HttpServletRequest;

public class ProjectReportsServlet extends AbstractReportsServlet<Project> {

    /**
     * Used only to turn the path's project key into the Project scope object.
     */
    private final ProjectService projectService;

    public ProjectReportsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                 AuthenticationContext authenticationContext,
                                 NavBuilder navBuilder,
                                 ApplicationPropertiesService propertiesService,
                                 ClusterService clusterService,
                                 GraphsLicenseManager licenseManager,
                                 ProjectService projectService,
                                 UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.projectService = projectService;
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // Runs only for anonymous users, to build the address to return to after login.
        return navBuilder.pluginServlets()
                .path("project-reports", getProjectKey(request))
                .buildRelNoContext();
    }

    @Override
    public String getTemplateName() {
        return "Graph.Reports.projectReports";
    }

    @Override
    protected Project getScopeObject(HttpServletRequest request) {
        // The key is passed to getByKey as is, so a key that matches no project yields whatever
        // that lookup returns for it.
        return projectService.getByKey(getProjectKey(request));
    }

    //urls like /plugins/servlet/project-reports/PROJKEY/
    private String getProjectKey(HttpServletRequest request) {
        // Tracing "/PROJKEY/": dropping the leading slash gives "PROJKEY/", and splitting on "/"
        // gives ["PROJKEY"], so the key is "PROJKEY"; any further segments are ignored.
        return request.getPathInfo().substring(1).split("/")[0];
    }
}
