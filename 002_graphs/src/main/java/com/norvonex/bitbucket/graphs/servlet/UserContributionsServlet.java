/*
 * Serves the contributions tab of one user, whose slug is the request path info without its
 * leading slash. getContext gathers the graph filter values from the request, defaults the view to
 * summary, and pairs them with the user looked up by that slug. getNext rebuilds the user's
 * address as a context-free relative URL.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.util.RequestUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserContributionsServlet extends AbstractGraphsServlet {

    private final UserService userService;

    public UserContributionsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                    AuthenticationContext authenticationContext,
                                    NavBuilder navBuilder,
                                    ApplicationPropertiesService propertiesService,
                                    UserService userService,
                                    ClusterService clusterService,
                                    GraphsLicenseManager licenseManager,
                                    UserTimeZoneSupplier timeZoneSupplier) {

        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.userService = userService;
    }

    @Override
    public String getNext(HttpServletRequest request) {
        return navBuilder.pluginServlets().path("user-contributions", getUserSlug(request)).buildRelNoContext();
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        // Only these six keys are taken from the request into the graph attributes that are passed
        // to the template.
        Map<String, Object> attributes = RequestUtils.mapOfKeys(request, "from", "to", "repoSlug", "view", "period", "date");
        // putIfAbsent also replaces a key mapped to null, so the view becomes summary whether it
        // is missing or null.
        attributes.putIfAbsent("view", "summary");

        Map<String, Object> context = Maps.newHashMap();

        context.put("user", userService.getUserBySlug(getUserSlug(request)));
        context.put("graphAttributes", attributes);

        return context;
    }

    @Override
    public String getTemplateName() {
        return "Graph.User.contributionsTab";
    }

    private String getUserSlug(HttpServletRequest request) {
        // Assumes the path info is non-null and starts with a slash. For /user1 the slug is user1,
        // and any further path after it stays part of the slug.
        return request.getPathInfo().substring(1);
    }
}
