/*
 * Renders the email aliases tab of the user's account pages for the signed-in user. It does not
 * override isPublicResource, so an anonymous visitor is always redirected to login and sent back
 * to the graphs-email-addresses servlet. The template data holds only the current user.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ContributorsAliasesServlet extends AbstractGraphsServlet {

    public ContributorsAliasesServlet(SoyTemplateRenderer soyTemplateRenderer,
                                      AuthenticationContext context,
                                      ApplicationPropertiesService propertiesService,
                                      ClusterService clusterService,
                                      GraphsLicenseManager licenseManager,
                                      NavBuilder navBuilder,
                                      UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, context, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // A fixed path with no request-specific parts, since the page always shows the current
        // user's own aliases.
        return navBuilder.pluginServlets()
                .path("graphs-email-addresses")
                .buildRelNoContext();
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        // Safe to read here because doGet only calls getContext after confirming the user is
        // authenticated.
        context.put("user", authenticationContext.getCurrentUser());
        return context;
    }

    @Override
    public String getTemplateName() {
        return "Graph.User.emailAliasesTab";
    }
}
