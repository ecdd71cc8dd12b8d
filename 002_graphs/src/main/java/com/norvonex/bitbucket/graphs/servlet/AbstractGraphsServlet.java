/*
 * Base servlet for the graphs plugin pages: a GET either redirects an anonymous user to the login
 * page or renders a Soy template from the plugin's server-soy-templates module. Subclasses supply
 * the template name, the template data and the return address used after login, and can mark a
 * request public so the login check is skipped. Before rendering, doGet adds license and cluster
 * flags to the subclass data under licenseAttributes. It also passes a second injected-data map
 * with the current user, time zone offset, instance name, product name, language and XSRF token.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.Product;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public abstract class AbstractGraphsServlet extends HttpServlet {
    /**
     * Complete module key, the plugin key plus ":server-soy-templates"; every name returned by
     * getTemplateName is looked up in this one module.
     */
    private static final String MODULE_KEY = Constants.PLUGIN_KEY + ":server-soy-templates";

    protected final GraphsLicenseManager licenseManager;
    protected final AuthenticationContext authenticationContext;
    protected final NavBuilder navBuilder;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final ApplicationPropertiesService propertiesService;
    private final ClusterService clusterService;
    private final UserTimeZoneSupplier timeZoneSupplier;

    AbstractGraphsServlet(SoyTemplateRenderer soyTemplateRenderer,
                          AuthenticationContext authenticationContext,
                          NavBuilder navBuilder,
                          ApplicationPropertiesService propertiesService,
                          ClusterService clusterService,
                          GraphsLicenseManager licenseManager,
                          UserTimeZoneSupplier timeZoneSupplier) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.authenticationContext = authenticationContext;
        this.navBuilder = navBuilder;
        this.propertiesService = propertiesService;
        this.licenseManager = licenseManager;
        this.clusterService = clusterService;
        this.timeZoneSupplier = timeZoneSupplier;
    }

    /**
     * Builds the template data for this request; doGet then puts a licenseAttributes entry into
     * it, so the returned map has to accept new entries.
     */
    public abstract Map<String, Object> getContext(HttpServletRequest request);

    public abstract String getTemplateName();

    /**
     * Relative address sent as the "next" parameter of the login redirect, so the user comes back
     * to the same page; doGet calls it only when the login check fails.
     */
    public abstract String getNext(HttpServletRequest request);

    /**
     * Defaults to false, so a subclass that does not override this always requires a signed-in
     * user.
     */
    public Boolean isPublicResource(HttpServletRequest request) {
        return false;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A public resource skips the check entirely, so anonymous users reach getContext only
        // through an override that returns true.
        if (!isPublicResource(request) && !authenticationContext.isAuthenticated()) {
            response.sendRedirect(navBuilder
                .login()
                .withParam("next", getNext(request))
                .buildRelative());
            return;
        }

        // The charset must be set before response.getWriter() is called, because the writer's
        // encoding is fixed when it is first obtained.
        response.setContentType("text/html;charset=UTF-8");
        try {
            Map<String, Object> context = getContext(request);
            context.put("licenseAttributes", getLicenseAttributes());

            soyTemplateRenderer.render(
                response.getWriter(),
                MODULE_KEY,
                getTemplateName(),
                context,
                createInjectedData(request));
        } catch (SoyException e) {
            // Only template failures are wrapped; runtime exceptions from getContext, such as a
            // failed null check, propagate unchanged.
            throw new ServletException(e);
        }
    }

    private Map<String, Object> createInjectedData(HttpServletRequest request) {
        Map<String, Object> injectedData = Maps.newHashMap();

        injectedData.put("principal", authenticationContext.getCurrentUser());

        // The offset in seconds is truncated to whole minutes and its sign flipped: a zone at
        // UTC+02:00 gives 7200 s, 120 min, stored as -120.
        injectedData.put("timezone", - TimeUnit.SECONDS.toMinutes(
            timeZoneSupplier.getTimeZone().getRules().getOffset(Instant.now()).getTotalSeconds()));

        injectedData.put("instanceName", propertiesService.getDisplayName());

        injectedData.put("productName", Product.NAME);

        injectedData.put("language", Locale.ENGLISH.getLanguage());

        // Both values are read from request attributes, not parameters, and are null when nothing
        // set them on the request.
        injectedData.put("xsrfTokenName", request.getAttribute("xsrfTokenName"));
        injectedData.put("xsrfTokenValue", request.getAttribute("xsrfTokenValue"));

        return injectedData;
    }

    private Map<String, Object> getLicenseAttributes() {
        Map<String, Object> attrs = Maps.newHashMap();
        attrs.put("eap", licenseManager.isEAP());
        attrs.put("featured", licenseManager.isFeaturedLicense());
        attrs.put("ends", licenseManager.isLicenseEnds());
        attrs.put("cluster", clusterService.isClustered());
        // Optional.map is used only for its side effect: with no expiry date no "expiry" key is
        // added; otherwise the day after the expiry date is stored as an ISO yyyy-MM-dd string.
        licenseManager.getLicenseExpiryDate().map(l -> attrs.put("expiry", l.toLocalDate().plusDays(1).toString()));
        return attrs;
    }
}
