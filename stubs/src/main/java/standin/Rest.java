// Stand-in host: what every REST mount shares: @Context Project, Repository and PageRequest, and 401 for anonymous callers.
package standin;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;

public final class Rest {
    private Rest() {
    }

    static ResourceConfig config(Host host) {
        ResourceConfig config = new ResourceConfig();
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(host).to(Host.class);
                bindFactory(ProjectFromPath.class).to(Project.class).in(RequestScoped.class);
                bindFactory(RepositoryFromPath.class).to(Repository.class).in(RequestScoped.class);
                bindFactory(PageFromQuery.class).to(PageRequest.class).in(RequestScoped.class);
            }
        });
        config.register(Unauthorised.class);
        config.register(FromContext.class);
        // Each resource method without @AnonymousAllowed, as Host.has judges it, gets a filter
        // that aborts with 401 while Auth.current() is null.
        config.register((DynamicFeature) (resourceInfo, feature) -> {
            if (!Host.has(AnonymousAllowed.class, resourceInfo.getResourceMethod())) {
                feature.register((javax.ws.rs.container.ContainerRequestFilter) (ContainerRequestContext request) -> {
                    if (Auth.current() == null) {
                        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                });
            }
        });
        return config;
    }

    private static Project project(Host host, MultivaluedMap<String, String> params) {
        Project project = host.service(com.atlassian.bitbucket.project.ProjectService.class).getByKey(params.getFirst("projectKey"));
        if (project == null) {
            throw new NotFoundException("No project " + params.getFirst("projectKey"));
        }
        return project;
    }

    private static Repository repository(Host host, MultivaluedMap<String, String> params) {
        Repository repository = host.service(com.atlassian.bitbucket.repository.RepositoryService.class)
                .getBySlug(params.getFirst("projectKey"), params.getFirst("repositorySlug"));
        if (repository == null) {
            throw new NotFoundException("No repository " + params.getFirst("repositorySlug"));
        }
        return repository;
    }

    /** What the current user may not see answers 401. */
    public static class Unauthorised implements javax.ws.rs.ext.ExceptionMapper<com.atlassian.bitbucket.AuthorisationException> {
        @Override
        public Response toResponse(com.atlassian.bitbucket.AuthorisationException e) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build();
        }
    }

    /** A @Context value that could not be made answers as its cause would. */
    public static class FromContext implements javax.ws.rs.ext.ExceptionMapper<org.glassfish.hk2.api.MultiException> {
        @Override
        public Response toResponse(org.glassfish.hk2.api.MultiException e) {
            // Only the first error is read; a WebApplicationException, such as the
            // NotFoundException thrown by project or repository, keeps its own response, so a
            // missing project answers 404.
            Throwable cause = e.getErrors().get(0);
            if (cause instanceof javax.ws.rs.WebApplicationException) {
                return ((javax.ws.rs.WebApplicationException) cause).getResponse();
            }
            return cause instanceof com.atlassian.bitbucket.AuthorisationException
                    ? new Unauthorised().toResponse((com.atlassian.bitbucket.AuthorisationException) cause)
                    : Response.serverError().entity(String.valueOf(cause)).build();
        }
    }

    /** Makes a request's @Context value from its path parameters or query. */
    public abstract static class FromRequest<T> implements java.util.function.Supplier<T> {
        @javax.inject.Inject
        Host host;
        @javax.ws.rs.core.Context
        UriInfo uriInfo;
    }

    public static class ProjectFromPath extends FromRequest<Project> {
        @Override
        public Project get() {
            return project(host, uriInfo.getPathParameters());
        }
    }

    public static class RepositoryFromPath extends FromRequest<Repository> {
        @Override
        public Repository get() {
            return repository(host, uriInfo.getPathParameters());
        }
    }

    public static class PageFromQuery extends FromRequest<PageRequest> {
        @Override
        public PageRequest get() {
            MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
            // A missing or empty start or limit falls back to 0 or 25, so ?limit= gives start 0
            // and limit 25; a non-number makes Integer.parseInt throw.
            return PageUtils.newRequest(parse(query.getFirst("start"), 0), parse(query.getFirst("limit"), 25));
        }
    }

    private static int parse(String value, int orElse) {
        return value == null || value.isEmpty() ? orElse : Integer.parseInt(value);
    }

    /** The classes of a package, from a folder or a jar on the class path. */
    static List<Class<?>> classesIn(String packageName) throws Exception {
        String path = packageName.replace('.', '/');
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(Rest.class.getClassLoader().getResources(path))) {
            List<String> names = new ArrayList<>();
            if ("jar".equals(url.getProtocol())) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream()
                        .map(e -> e.getName())
                        .filter(n -> n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0)
                        .forEach(n -> names.add(n.substring(path.length() + 1)));
            } else {
                Collections.addAll(names, new File(url.toURI()).list());
            }
            for (String name : names) {
                // Names with $ are nested or anonymous classes and are skipped.
                if (name.endsWith(".class") && !name.contains("$")) {
                    classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6)));
                }
            }
        }
        return classes;
    }
}
