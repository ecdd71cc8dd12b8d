/*
 * Repository-scoped endpoints for the commits graph. parents loads indexed commit records for
 * posted changeset ids and returns them as a graph view, together with the featured-license flag.
 * all-commits pages through commits from the SCM command and keeps only those GraphsService finds
 * as indexed. It then renders them as an HTML commits table with Soy, passing the current user, a
 * time-zone offset, the instance name, the product name and the language as injected data.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.Product;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitEnricher;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.atlassian.bitbucket.scm.CommitsCommandParameters;
import com.atlassian.bitbucket.scm.ScmService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.ImmutableSet;
import com.norvonex.bitbucket.graphs.entity.GraphViewResponse;
import com.norvonex.bitbucket.graphs.entity.commits.CommitsGraphView;
import com.norvonex.bitbucket.graphs.idx.commits.GraphsService;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import java.io.StringWriter;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Maps.newHashMap;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static javax.ws.rs.core.MediaType.TEXT_HTML;

/**
 * Anonymous access is set on the class, so it covers both endpoints.
 */
@Path("projects/{projectKey}/repos/{repositorySlug}")
@Produces("application/json;charset=UTF-8")
@AnonymousAllowed
public class CommitsGraphResource {

    private GraphsService graphsService;
    private GraphsLicenseManager licenseManager;
    private SoyTemplateRenderer soyTemplateRenderer;
    private AuthenticationContext authenticationContext;
    private ApplicationPropertiesService propertiesService;
    private ScmService scmService;
    private CommitEnricher commitEnricher;
    private UserTimeZoneSupplier timeZoneSupplier;

    public CommitsGraphResource(GraphsService graphsService,
                                GraphsLicenseManager licenseManager,
                                SoyTemplateRenderer soyTemplateRenderer,
                                AuthenticationContext authenticationContext,
                                ApplicationPropertiesService propertiesService,
                                ScmService scmService,
                                CommitEnricher commitEnricher,
                                UserTimeZoneSupplier timeZoneSupplier) {
        this.graphsService = graphsService;
        this.licenseManager = licenseManager;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.authenticationContext = authenticationContext;
        this.propertiesService = propertiesService;
        this.scmService = scmService;
        this.commitEnricher = commitEnricher;
        this.timeZoneSupplier = timeZoneSupplier;
    }

    @POST
    @Path("/parents")
    public Response parents(@Context Repository repository, @FormParam("changesetIds") Set<String> changesetIds) {
        // The view holds whatever getCommitsById returns for the posted ids.
        CommitsGraphView view = new CommitsGraphView.Builder()
                .changesets(graphsService.getCommitsById(repository, changesetIds))
                .build();
        // The response pairs the view with the license manager's featured-license flag.
        return ResponseFactory.ok(new GraphViewResponse(view, licenseManager.isFeaturedLicense())).build();
    }

    @GET
    @Produces(TEXT_HTML)
    @Path("/all-commits")
    public Response commits(@Context Repository repository, @Context PageRequest pageRequest) {
        // The commit command runs with the all flag and the caller's page request. A null result
        // from call() becomes an empty page.
        Page<Commit> page = ofNullable(scmService
                .getCommandFactory(repository)
                .commits(new CommitsCommandParameters.Builder().all(true).build(), pageRequest)
                .call())
                .map(commits -> {
                    // Looks up every id on the SCM page in one call and collects the hashes of the
                    // commits that are indexed.
                    Set<String> indexed = graphsService.getCommitsById(
                            repository,
                            commits.stream().map(MinimalCommit::getId).collect(toSet()))
                            .stream()
                            .map(AoCommit::getHashId)
                            .collect(toSet());
                    // Filtering happens after the SCM has paged, so a page may hold fewer commits
                    // than requested. isLastPage comes from the SCM page, not from the filtered
                    // list.
                    return PageUtils.createPage(commits.stream()
                            .filter(commit -> indexed.contains(commit.getId()))
                            .collect(toList()), commits.getIsLastPage(), pageRequest);
                })
                .orElse(PageUtils.createEmptyPage(pageRequest));
        StringWriter writer = new StringWriter();
        // Renders the commitsTable template from the bitbucket-web server Soy module. The filtered
        // page is enriched before rendering, with an empty set as the third argument.
        soyTemplateRenderer.render(writer,
                "com.atlassian.bitbucket.server.bitbucket-web:server-soy-templates",
                "bitbucket.internal.feature.commits.commitsTable",
                of("repository", repository,
                        "commitPage", commitEnricher.enrichPage(repository, page, ImmutableSet.of())),
                injectedData());
        return ResponseFactory.ok(writer.toString()).build();
    }

    /**
     * Gathers the injected data for the template. The principal may be null for anonymous
     * requests.
     */
    private Map<String, Object> injectedData() {
        Map<String, Object> injectedData = newHashMap();
        injectedData.put("principal", authenticationContext.getCurrentUser());
        // Stores the offset in minutes with its sign flipped, for the current instant. UTC+02:00
        // gives 7200 seconds, 120 minutes, stored as -120. UTC-05:00 gives 300.
        injectedData.put("timezone", -TimeUnit.SECONDS.toMinutes(timeZoneSupplier.getTimeZone().getRules().getOffset(Instant.now()).getTotalSeconds()));
        injectedData.put("instanceName", propertiesService.getDisplayName());
        injectedData.put("productName", Product.NAME);
        // The language is fixed to "en" whatever the user's locale.
        injectedData.put("language", Locale.ENGLISH.getLanguage());
        return injectedData;
    }

}
