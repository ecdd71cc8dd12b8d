/*
 * Base for report pages whose template data is the same for every scope: selected request
 * parameters plus a scope object that the subclass resolves from the request. The report and step
 * parameters sit at the top of params, and the report options are nested under params.options.
 * Login handling, rendering and license data come from AbstractGraphsServlet.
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
import com.norvonex.bitbucket.graphs.util.RequestUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * T is the type of the scope object, for example a project, placed in the context under
 * scopeObject.
 */
public abstract class AbstractReportsServlet<T> extends AbstractGraphsServlet {

    AbstractReportsServlet(SoyTemplateRenderer soyTemplateRenderer,
                           AuthenticationContext authenticationContext,
                           NavBuilder navBuilder,
                           ApplicationPropertiesService propertiesService,
                           ClusterService clusterService,
                           GraphsLicenseManager licenseManager,
                           UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        Map<String, Object> params = RequestUtils.mapOfKeys(request, "report", "step");
        // The put relies on the map returned by mapOfKeys accepting new entries; the options then
        // appear to templates as params.options.
        params.put("options", RequestUtils.mapOfKeys(request, "type", "from", "to", "group", "order", "c", "filter", "goal", "branch"));

        Map<String, Object> context = Maps.newHashMap();
        context.put("scopeObject", getScopeObject(request));
        context.put("params", params);

        return context;
    }

    /**
     * Called once per GET, after the login check has passed or the request was treated as public.
     */
    abstract protected T getScopeObject(HttpServletRequest request);
}
