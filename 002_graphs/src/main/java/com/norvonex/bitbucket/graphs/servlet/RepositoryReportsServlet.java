/*
 * Serves the reports page of a single repository addressed by a path of the form
 * /{projectKey}/{repoSlug}. getScopeObject parses that path and looks the repository up, and it
 * throws for a malformed path or a missing repository. getNext rebuilds the same address as a
 * relative URL.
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryReportsServlet extends AbstractReportsServlet<Repository> {
    private static final Logger log = LoggerFactory.getLogger(RepositoryReportsServlet.class);

    private final RepositoryService repositoryService;

    public RepositoryReportsServlet(SoyTemplateRenderer soyTemplateRenderer,
                                    AuthenticationContext authenticationContext,
                                    NavBuilder navBuilder,
                                    ApplicationPropertiesService propertiesService,
                                    ClusterService clusterService,
                                    GraphsLicenseManager licenseManager,
                                    RepositoryService repositoryService,
                                    UserTimeZoneSupplier timeZoneSupplier) {

        super(soyTemplateRenderer, authenticationContext, navBuilder, propertiesService, clusterService, licenseManager, timeZoneSupplier);
        this.repositoryService = repositoryService;
    }

    @Override
    public String getNext(HttpServletRequest request) {
        try {
            // The path info minus its leading slash, such as PRJ/repo, is passed as one segment.
            // The result is URL-decoded so that any percent-escapes the builder added come back as
            // plain characters, and decoding also turns a plus sign into a space.
            return URLDecoder.decode(navBuilder
                            .pluginServlets()
                            .path("reports", request.getPathInfo().substring(1))
                            .buildRelNoContext(),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run; it
            // logs at debug level and returns an empty string.
            log.debug("Problem with decode url", e);
            return "";
        }
    }

    @Override
    public String getTemplateName() {
        return "Graph.Reports.repositoryReports";
    }

    @Override
    protected Repository getScopeObject(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();

        if (Strings.isNullOrEmpty(pathInfo) || (pathInfo.equals("/"))) {
            throw new IllegalArgumentException();
        }

        // Splitting drops trailing empty strings, so /PRJ/repo and /PRJ/repo/ both give [PRJ,
        // repo]. /PRJ gives one part and /PRJ//repo gives three, and both are rejected.
        String[] pathParts = pathInfo.substring(1).split("/");
        if (pathParts.length != 2) {
            throw new IllegalArgumentException();
        }
        // A null result from getBySlug is not returned; checkNotNull turns it into a
        // NullPointerException.
        return Preconditions.checkNotNull(repositoryService.getBySlug(pathParts[0], pathParts[1]));
    }
}
