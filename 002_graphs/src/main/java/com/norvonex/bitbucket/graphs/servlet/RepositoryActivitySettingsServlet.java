/*
 * Renders the activity settings page for one repository, identified by a path of the form
 * /{projectKey}/{slug}. The repository is looked up by project key and slug, and
 * GraphsSettingsService reports whether pull requests are disabled for it; both go into the
 * template data. Anonymous users are redirected to login with a return address that reuses the
 * same path, URL-decoded after building.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;
import com.norvonex.bitbucket.graphs.settings.GraphsSettingsService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryActivitySettingsServlet extends AbstractGraphsServlet {
    /**
     * Used only to record the decoding failure in getNext at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(RepositoryActivitySettingsServlet.class);

    /**
     * Resolves the repository from the project key and slug in the path.
     */
    private final RepositoryService repositoryService;
    /**
     * Supplies the per-repository pull request flag shown on the page.
     */
    private final GraphsSettingsService graphsSettingsService;

    public RepositoryActivitySettingsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                             AuthenticationContext authenticationContext,
                                             NavBuilder navBuilder,
                                             ApplicationPropertiesService propertiesService,
                                             ClusterService clusterService,
                                             GraphsLicenseManager licenseManager,
                                             RepositoryService repositoryService,
                                             GraphsSettingsService graphsSettingsService,
                                             UserTimeZoneSupplier timeZoneSupplier) {
        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.repositoryService = repositoryService;
        this.graphsSettingsService = graphsSettingsService;
    }

    @Override
    public String getNext(HttpServletRequest request) {
        try {
            // The rest of the path, for "/PROJ/repo" that is "PROJ/repo", is appended as one path
            // part, and the built address is then URL-decoded so percent-escapes such as %2F turn
            // back into plain characters.
            return URLDecoder.decode(navBuilder.pluginServlets()
                    .path("graphs-repo-activity",
                            request.getPathInfo().substring(1)
                    ).buildRelNoContext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.debug("Problem with decode url", e);
            // On a decoding failure the login redirect gets an empty next parameter rather than an
            // error.
            return "";
        }
    }

    @Override
    public Map<String, Object> getContext(HttpServletRequest request) {
        Map<String, Object> context = Maps.newHashMap();
        Repository repository = getRepository(request);
        context.put("repository", repository);
        context.put("disablePullRequests", graphsSettingsService.isDisablePullRequests(repository));
        return context;
    }

    @Override
    public String getTemplateName() {
        return "Graph.Repository.Settings.activity";
    }

    private Repository getRepository(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        // An absent path, an empty one or a lone "/" names no repository, so the lookup is skipped
        // and null is returned.
        if (Strings.isNullOrEmpty(pathInfo) || pathInfo.equals("/")) {
            return null;
        }
        // split drops trailing empty strings, so "/PROJ/repo/" still gives two parts, while
        // "/PROJ" gives one and "/PROJ/repo/x" three, both rejected below.
        String[] pathParts = pathInfo.substring(1).split("/");
        if (pathParts.length != 2) {
            return null;
        }
        // The first part is used as the project key and the second as the repository slug.
        return repositoryService.getBySlug(pathParts[0], pathParts[1]);
    }
}
