// Stand-in host: plain stand-ins for the host's services that the plug-ins' constructors ask for.
package standin;

import com.atlassian.activeobjects.spi.TenantAwareDataSourceProvider;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.commit.CommitEnricher;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.timezone.TimeZoneService;
import com.atlassian.bitbucket.timezone.UserTimeZoneSupplier;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.DateFormatter;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.event.api.EventListenerRegistrar;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.tenancy.api.TenantContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

final class Services {
    private Services() {
    }

    static void provide(Host host) {
        Model model = new Model(host.seed);
        ZoneId zone = ZoneId.of(host.seed.timeZone);
        host.provide(Model.class, model);
        host.provide(EventListenerRegistrar.class, host.events);
        host.provide(AuthenticationContext.class, new AuthenticationContext() {
            public ApplicationUser getCurrentUser() { return Auth.current(); }
            public boolean isAuthenticated() { return Auth.current() != null; }
        });
        // The requested permission and reason are ignored here, whereas Bitbucket escalates only
        // to the permission it is asked for.
        host.provide(SecurityService.class, (permission, reason) -> new com.atlassian.bitbucket.user.EscalatedSecurityContext() {
            public <T, E extends Throwable> T call(com.atlassian.bitbucket.util.Operation<T, E> operation) throws E {
                return Auth.elevated(operation);
            }
        });
        host.provide(PermissionService.class, new Permissions(model));
        host.provide(UserService.class, new Users(model));
        host.provide(ProjectService.class, key -> {
            Model.Proj project = model.projects.get(key);
            if (project != null && !model.accessible(project)) {
                throw new com.atlassian.bitbucket.AuthorisationException("Project " + key + " is not public");
            }
            return project;
        });
        host.provide(RepositoryService.class, new Repositories(model));
        host.provide(TimeZoneService.class, () -> zone);
        host.provide(UserTimeZoneSupplier.class, () -> zone);
        // The requested format type is ignored, so every date comes out as day, month and year in
        // the seed's zone, whereas Bitbucket's DateFormatter formats by the requested type.
        host.provide(DateFormatter.class, (date, type) -> {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
            format.setTimeZone(TimeZone.getTimeZone(zone));
            return format.format(date);
        });
        host.provide(I18nService.class, (key, arguments) -> {
            String text = host.plugins.stream().map(p -> p.i18n.getProperty(key)).filter(Objects::nonNull).findFirst().orElse(key);
            return MessageFormat.format(text, arguments);
        });
        Parser parser = Parser.builder().build();
        HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();
        host.provide(MarkupService.class, (markup, context) -> renderer.render(parser.parse(markup)));
        host.provide(ApplicationPropertiesService.class, () -> "Stand-in host");
        ClusterInformation cluster = () -> () -> "node-1";
        host.provide(ClusterService.class, new ClusterService() {
            public ClusterInformation getInformation() { return cluster; }
            public boolean isClustered() { return false; }
        });
        ReentrantLock lock = new ReentrantLock();
        // The lock name and the pull request are both ignored, so one lock serializes every
        // operation on every pull request, whereas Bitbucket locks each pull request on its own.
        host.provide(LockService.class, name -> new com.atlassian.bitbucket.concurrent.PullRequestLock() {
            public <T, E extends Throwable> T withLock(com.atlassian.bitbucket.pull.PullRequest pullRequest,
                                                       com.atlassian.bitbucket.util.Operation<T, E> operation) throws E {
                lock.lock();
                try {
                    return operation.perform();
                } finally {
                    lock.unlock();
                }
            }
        });
        // The callback runs directly under this object's monitor with no database transaction, so
        // nothing is rolled back when it throws, unlike SAL's TransactionTemplate.
        host.provide(TransactionTemplate.class, new TransactionTemplate() {
            public synchronized <T> T execute(com.atlassian.sal.api.transaction.TransactionCallback<T> action) {
                return action.doInTransaction();
            }
        });
        host.provide(SchedulerService.class, new Scheduler());
        host.provide(TenantContext.class, () -> new com.atlassian.tenancy.api.Tenant() { });
        host.provide(TenantAwareDataSourceProvider.class, tenant -> host.dataSource);
        // No license is ever returned for any plug-in, whereas the real manager returns the
        // plug-in's installed license.
        host.provide(PluginLicenseManager.class, Option::none);
        host.provide(ThirdPartyPluginLicenseStorageManager.class, Option::none);
        // The page comes back unchanged, with none of the requested properties added as
        // Bitbucket's enricher would add them.
        host.provide(CommitEnricher.class, (repository, page, propertyKeys) -> page);
        host.provide(AvatarService.class, (person, request) -> host.avatarUrl(person.getEmailAddress()));
        host.provide(com.atlassian.bitbucket.rest.enrich.AvatarEnricher.class,
                (person, request) -> person.put("avatarUrl", host.avatarUrl((String) person.get("emailAddress"))));
        host.provide(com.atlassian.bitbucket.nav.NavBuilder.class, new Nav(host));
        host.provide(com.atlassian.soy.renderer.SoyTemplateRenderer.class, new Soy(host));
        Git.provide(host, model);
        PullRequests.provide(host, model);
    }

    static void stop(Host host) {
        ((Scheduler) host.service(SchedulerService.class)).stop();
        Git.stop(host);
    }

    /** The page of a whole list that a page request asks for. */
    static <T> Page<T> page(List<T> all, PageRequest request) {
        int start = Math.min(request.getStart(), all.size());
        int end = Math.min(all.size(), start + request.getLimit());
        return PageUtils.createPage(all.subList(start, end), end >= all.size(), request);
    }

    static class Permissions implements PermissionService {
        private final Model model;

        Permissions(Model model) {
            this.model = model;
        }

        private static boolean admin(ApplicationUser user) {
            return user instanceof Model.User && ((Model.User) user).seed.admin;
        }

        /** Signed-in users are licensed; admin gives every permission. */
        public boolean hasGlobalPermission(ApplicationUser user, Permission permission) {
            return user != null && (admin(user) || permission == Permission.LICENSED_USER);
        }

        /**
         * Only admins get any project permission here, whereas Bitbucket also grants project
         * permissions to users and groups.
         */
        public boolean hasProjectPermission(ApplicationUser user, Project project, Permission permission) {
            return admin(user);
        }

        public boolean hasRepositoryPermission(ApplicationUser user, Repository repository, Permission permission) {
            return admin(user) || (permission == Permission.REPO_READ && model.accessible(repository));
        }

        public boolean isRepositoryAccessible(Repository repository) {
            return model.accessible(repository);
        }

        public boolean isRepositoryAccessible(int repositoryId) {
            Repository repository = model.repository(repositoryId);
            return repository != null && model.accessible(repository);
        }
    }

    static class Users implements UserService {
        private final Model model;

        Users(Model model) {
            this.model = model;
        }

        public Set<ApplicationUser> getUsersById(Set<Integer> ids) {
            return model.users.values().stream().filter(u -> ids.contains(u.getId())).collect(Collectors.toSet());
        }

        /**
         * The activeOnly flag is ignored, so inactive users are returned too, whereas Bitbucket
         * leaves them out when the flag is true.
         */
        public Set<ApplicationUser> getUsersById(Set<Integer> ids, boolean activeOnly) {
            return getUsersById(ids);
        }

        public ApplicationUser findUserByNameOrEmail(String value) {
            return model.users.values().stream()
                    .filter(u -> u.getName().equals(value) || value.equalsIgnoreCase(u.getEmailAddress()))
                    .findFirst().orElse(null);
        }

        public ApplicationUser getUserBySlug(String slug) {
            return model.users.values().stream().filter(u -> u.getSlug().equals(slug)).findFirst().orElse(null);
        }
    }

    /** Repositories the current user may see, in id order. */
    static class Repositories implements RepositoryService {
        private final Model model;

        Repositories(Model model) {
            this.model = model;
        }

        private List<Repository> visible(java.util.function.Predicate<Repository> filter) {
            return model.repositories.stream().filter(model::accessible).filter(filter)
                    .sorted(java.util.Comparator.comparingInt(Repository::getId)).collect(Collectors.toList());
        }

        public Page<Repository> findAll(PageRequest pageRequest) {
            return page(visible(r -> true), pageRequest);
        }

        public Page<Repository> findByProjectKey(String projectKey, PageRequest pageRequest) {
            return page(visible(r -> r.getProject().getKey().equalsIgnoreCase(projectKey)), pageRequest);
        }

        public Repository getById(int id) {
            Repository repository = model.repository(id);
            return repository != null && model.accessible(repository) ? repository : null;
        }

        public Repository getBySlug(String projectKey, String slug) {
            Repository repository = model.repository(projectKey, slug);
            return repository != null && model.accessible(repository) ? repository : null;
        }

        /** A repository without refs is empty. */
        public boolean isEmpty(Repository repository) {
            return Git.run(((Model.Repo) repository).dir, "for-each-ref", "--count=1").isBlank();
        }

        public Page<Repository> search(com.atlassian.bitbucket.repository.RepositorySearchRequest request, PageRequest pageRequest) {
            String name = request.getName() == null ? "" : request.getName().toLowerCase();
            return page(visible(r -> r.getName().toLowerCase().contains(name)
                    && (request.getProjectName() == null || r.getProject().getName().equalsIgnoreCase(request.getProjectName()))), pageRequest);
        }
    }
}
