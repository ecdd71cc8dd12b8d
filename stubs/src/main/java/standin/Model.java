// Stand-in host: the users, projects and repositories it serves, read from the seed and changed by its REST API.
package standin;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class Model {
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Proj> projects = new ConcurrentHashMap<>();
    public final List<Repo> repositories = new CopyOnWriteArrayList<>();

    Model(Seed seed) {
        seed.users.forEach(u -> users.put(u.name, new User(u)));
        seed.projects.forEach(p -> projects.put(p.key, new Proj(p.id, p.key, p.name, p.isPublic)));
        seed.repositories.forEach(r -> repositories.add(
                new Repo(r.id, projects.get(r.project), r.slug, r.name, r.isPublic, new File(seed.base, r.path), null)));
    }

    public User user(String nameOrSlug) {
        User user = users.get(nameOrSlug);
        return user != null ? user : users.values().stream().filter(u -> u.getSlug().equals(nameOrSlug)).findFirst().orElse(null);
    }

    public Repo repository(int id) {
        return repositories.stream().filter(r -> r.id == id).findFirst().orElse(null);
    }

    public Repo repository(String projectKey, String slug) {
        return repositories.stream()
                .filter(r -> r.project.key.equalsIgnoreCase(projectKey) && r.slug.equals(slug))
                .findFirst().orElse(null);
    }

    public List<Repo> repositories(String projectKey) {
        return repositories.stream().filter(r -> r.project.key.equalsIgnoreCase(projectKey)).collect(Collectors.toList());
    }

    /** A repository may be seen when it or its project is public, someone is signed in, or the thread is elevated. */
    public boolean accessible(Repository repository) {
        // Any signed-in user may see every repository here, unlike Bitbucket, which checks the
        // user's project and repository permissions.
        return repository.isPublic() || repository.getProject().isPublic() || Auth.current() != null || Auth.elevated();
    }

    /** A project may be seen when it is public, someone is signed in, the thread is elevated, or one of its repositories may be seen. */
    public boolean accessible(Proj project) {
        // As with repositories, being signed in is enough to see any project here, while Bitbucket
        // checks project permissions instead.
        return project.isPublic || Auth.current() != null || Auth.elevated() || repositories(project.key).stream().anyMatch(this::accessible);
    }

    public static class User implements ApplicationUser {
        public final Seed.User seed;

        User(Seed.User seed) {
            this.seed = seed;
        }

        public int getId() { return seed.id; }
        @Nonnull public String getName() { return seed.name; }
        @Nonnull public String getSlug() { return seed.slug != null ? seed.slug : seed.name; }
        @Nonnull public String getDisplayName() { return seed.displayName != null ? seed.displayName : seed.name; }
        public String getEmailAddress() { return seed.email; }

        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).getId() == getId();
        }

        @Override
        public int hashCode() {
            return getId();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public static class Proj implements Project {
        public final int id;
        public final String key;
        public final String name;
        public final boolean isPublic;

        Proj(int id, String key, String name, boolean isPublic) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.isPublic = isPublic;
        }

        public int getId() { return id; }
        @Nonnull public String getKey() { return key; }
        @Nonnull public String getName() { return name; }
        public boolean isPublic() { return isPublic; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Project && ((Project) o).getId() == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public static class Repo implements Repository {
        public final int id;
        public final Proj project;
        public final String slug;
        public final String name;
        public final boolean isPublic;
        /** The git repository on disk. */
        public final File dir;
        public final Repo origin;

        Repo(int id, Proj project, String slug, String name, boolean isPublic, File dir, Repo origin) {
            this.id = id;
            this.project = Objects.requireNonNull(project, "project of " + slug);
            this.slug = slug;
            this.name = name;
            this.isPublic = isPublic;
            this.dir = dir;
            this.origin = origin;
        }

        public int getId() { return id; }
        @Nonnull public String getName() { return name; }
        @Nonnull public String getSlug() { return slug; }
        @Nonnull public Project getProject() { return project; }
        /**
         * Seeded repositories are always made with a null origin, so no repository here is a fork.
         */
        public boolean isFork() { return origin != null; }
        public boolean isPublic() { return isPublic; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Repository && ((Repository) o).getId() == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return project.key + "/" + slug;
        }
    }
}
