// Stand-in host: deletes and forks repositories, firing the events the host fires.
package standin;

import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryForkedEvent;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Signed-in users only: Rest.config answers 401 to anonymous callers. */
@Path("projects/{projectKey}/repos/{repositorySlug}")
@Produces(MediaType.APPLICATION_JSON)
public class RepositoryApi {
    private final Host host;

    RepositoryApi(Host host) {
        this.host = host;
    }

    /** Takes the repository out of the host; its files stay on disk. */
    @DELETE
    public Response delete(@PathParam("projectKey") String projectKey, @PathParam("repositorySlug") String slug) {
        Model model = host.service(Model.class);
        Model.Repo repository = find(model, projectKey, slug);
        model.repositories.remove(repository);
        host.events.publish(new RepositoryDeletedEvent(host, repository));
        return Response.noContent().build();
    }

    /** Forks the repository by `git clone --bare` into a new folder next to it, in the same project, named by {"name": …}. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response fork(@PathParam("projectKey") String projectKey, @PathParam("repositorySlug") String slug,
                         Map<String, Object> body) {
        Model model = host.service(Model.class);
        Model.Repo origin = find(model, projectKey, slug);
        Object name = body == null ? null : body.get("name");
        // A missing or blank name gives 400 here, and the fork always goes into the origin's
        // project; Bitbucket's fork call accepts an empty body, gives the fork the origin's name
        // and by default puts it in the caller's personal project.
        if (!(name instanceof String) || ((String) name).isBlank()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", "name is required")).build();
        }
        String forkSlug = ((String) name).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "-");
        Model.Repo fork;
        synchronized (model) {
            if (model.repository(origin.project.key, forkSlug) != null) {
                return Response.status(Response.Status.CONFLICT).entity(Map.of("error", "slug " + forkSlug + " is taken")).build();
            }
            int id = model.repositories.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
            File dir = new File(origin.dir.getAbsoluteFile().getParentFile(), forkSlug);
            if (dir.exists()) {
                dir = new File(dir.getParentFile(), forkSlug + "-" + id);
            }
            Git.run(dir.getParentFile(), "clone", "--bare", "-q", origin.dir.getAbsolutePath(), dir.getAbsolutePath());
            fork = new Model.Repo(id, origin.project, forkSlug, ((String) name).trim(), origin.isPublic, dir, origin);
            model.repositories.add(fork);
        }
        host.events.publish(new RepositoryForkedEvent(host, fork));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", fork.id);
        answer.put("slug", fork.slug);
        answer.put("name", fork.name);
        return Response.status(Response.Status.CREATED).entity(answer).build();
    }

    private static Model.Repo find(Model model, String projectKey, String slug) {
        Model.Repo repository = model.repository(projectKey, slug);
        if (repository == null) {
            throw new NotFoundException("No repository " + projectKey + "/" + slug);
        }
        return repository;
    }
}
