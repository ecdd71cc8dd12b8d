/*
 * Renders the people page for the signed-in user, with a time parameter and a type parameter that
 * each have a default. Anonymous users are redirected to login and return to the people servlet.
 * The template data holds the current user and an immutable params map with the two values.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class PeopleServlet extends AbstractGraphsServlet {

    public PeopleServlet(SoyTemplateRenderer soyTemplateRenderer,
                         AuthenticationContext context,
                         NavBuilder navBuilder,
                         ApplicationPropertiesService propertiesService,
                         ClusterService clusterService,
                         GraphsLicenseManager licenseManager,
                         UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, context, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
    }

    @Override
    public String getNext(HttpServletRequest request) {
        // The return address carries no query parameters, so a user sent through login lands on
        // the page with default time and type.
        return navBuilder.pluginServlets()
                .path("people")
                .buildRelNoContext();
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        context.put("user", authenticationContext.getCurrentUser());
        // ImmutableMap.of rejects null values; the two helpers never return null because
        // defaultString replaces a missing parameter.
        context.put("params", ImmutableMap.of(
                "time", getTime(request),
                "type", getType(request)
        ));
        return context;
    }

    @Override
    public String getTemplateName() {
        return "Graph.People.page";
    }

    private String getType(HttpServletRequest request) {
        // defaultString replaces only null, so ?type= passes an empty string through instead of
        // "all".
        return StringUtils.defaultString(request.getParameter("type"), "all");
    }

    private String getTime(HttpServletRequest request) {
        // As with type, a missing time parameter becomes "monthly" but an empty one stays empty.
        return StringUtils.defaultString(request.getParameter("time"), "monthly");
    }
}
