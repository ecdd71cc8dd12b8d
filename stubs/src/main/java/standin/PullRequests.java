// Stand-in host: the seed's pull requests, kept in memory and written to the host's sta_* tables.
package standin;

import com.atlassian.bitbucket.event.repository.RepositoryDeletedEvent;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestOrder;
import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.pull.PullRequestSearchRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.event.api.EventListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The pull requests, in memory, and their rows in the host's own tables. The numbers those rows hold:
 * pr_state is {@link PullRequestState#getId()}; pr_role is {@link Role}'s ordinal (AUTHOR 0, REVIEWER 1,
 * PARTICIPANT 2); participant_status is {@link Status}'s (UNAPPROVED 0, NEEDS_WORK 1, APPROVED 2); pr_action
 * is {@link Action}'s; task_state is {@link TaskState}'s (OPEN 0, RESOLVED 1); activity_type is always
 * {@link #PULL_REQUEST_ACTIVITY}; a task's context and anchor are its pull request ({@link #PULL_REQUEST_CONTEXT}).
 */
final class PullRequests implements PullRequestService {
    public enum Role { AUTHOR, REVIEWER, PARTICIPANT }

    public enum Status { UNAPPROVED, NEEDS_WORK, APPROVED }

    public enum Action { OPENED, UPDATED, APPROVED, UNAPPROVED, NEEDS_WORK, COMMENTED, MERGED, DECLINED, REOPENED }

    public enum TaskState { OPEN, RESOLVED }

    static final int PULL_REQUEST_ACTIVITY = 0;
    static final int PULL_REQUEST_CONTEXT = 0;

    private static final String[] TABLES = {
            "create table sta_pull_request (id bigint not null primary key, entity_version integer not null,"
                    + " scoped_id bigint not null, pr_state integer not null, created_timestamp timestamp not null,"
                    + " updated_timestamp timestamp not null, from_repository_id integer not null,"
                    + " to_repository_id integer not null, from_branch_fqn varchar(1024) not null,"
                    + " to_branch_fqn varchar(1024) not null, from_branch_name varchar(255) not null,"
                    + " to_branch_name varchar(255) not null, from_hash varchar(40) not null, to_hash varchar(40) not null,"
                    + " title varchar(255) not null, description longvarchar, locked_timestamp timestamp,"
                    + " rescoped_timestamp timestamp not null, closed_timestamp timestamp)",
            "create table sta_pr_participant (id bigint not null primary key,"
                    + " pr_id bigint not null references sta_pull_request(id), pr_role integer not null,"
                    + " user_id integer not null, participant_status integer, last_reviewed_commit varchar(40))",
            "create table sta_activity (id bigint not null primary key, activity_type integer not null,"
                    + " created_timestamp timestamp not null, user_id integer not null)",
            "create table sta_pr_activity (activity_id bigint not null primary key references sta_activity(id),"
                    + " pr_id bigint not null references sta_pull_request(id), pr_action integer not null)",
            "create table sta_task (id bigint not null primary key, anchor_id bigint not null, anchor_type integer not null,"
                    + " author_id integer not null, context_id bigint not null, context_type integer not null,"
                    + " created_timestamp timestamp not null, task_state integer not null, task_text longvarchar not null)"
    };

    private final Host host;
    private final Model model;
    private final List<Pr> pullRequests = new ArrayList<>();
    /** The highest pull request id each repository has given, so that ids are never given twice. */
    private final Map<Integer, Long> lastIds = new HashMap<>();
    private long lastGlobalId;
    private long lastRowId;

    private PullRequests(Host host, Model model) {
        this.host = host;
        this.model = model;
    }

    static void provide(Host host, Model model) {
        PullRequests service = new PullRequests(host, model);
        service.sql(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String table : TABLES) {
                    statement.execute(table);
                }
            }
        });
        host.seed.pullRequests.forEach(service::add);
        host.events.register(service);
        host.provide(PullRequests.class, service);
        host.provide(PullRequestService.class, service);
    }

    @Override
    public synchronized PullRequest getById(int repositoryId, long pullRequestId) {
        return pullRequests.stream()
                .filter(pr -> pr.repository.id == repositoryId && pr.id == pullRequestId && model.accessible(pr.repository))
                .findFirst().orElse(null);
    }

    /** Every pull request of the repositories the current user may see, by last update. */
    @Nonnull
    @Override
    public synchronized Page<PullRequest> search(@Nonnull PullRequestSearchRequest request, @Nonnull PageRequest pageRequest) {
        Comparator<Pr> order = Comparator.comparing((Pr pr) -> pr.updated).thenComparing(pr -> pr.globalId);
        // Only the request's order is used, and its filters such as state, participant or
        // repository are ignored, unlike Bitbucket's service, which applies them.
        List<PullRequest> found = pullRequests.stream()
                .filter(pr -> model.accessible(pr.repository))
                .sorted(request.getOrder() == PullRequestOrder.NEWEST ? order.reversed() : order)
                .collect(Collectors.toList());
        return Services.page(found, pageRequest);
    }

    /** Opens a pull request by the given author; the reviewers must differ from the author. */
    synchronized Pr open(Model.Repo repository, Model.User author, String title, String description,
                         String fromBranch, String toBranch, List<Model.User> reviewers) {
        Pr pr = new Pr(++lastGlobalId, nextId(repository, 0), repository, title, description, fromBranch, toBranch,
                new Date(), author);
        reviewers.forEach(reviewer -> pr.participant(reviewer, Role.REVIEWER));
        pr.activity(author, Action.OPENED, pr.created);
        pullRequests.add(pr);
        write(pr);
        return pr;
    }

    /** Changes title and description (null keeps them) and the reviewers (null keeps them); true when the reviewers changed. */
    synchronized boolean update(Pr pr, Model.User user, String title, String description, List<Model.User> reviewers) {
        pr.title = title != null ? title : pr.title;
        pr.description = description != null ? description : pr.description;
        boolean reviewersChanged = reviewers != null && !new LinkedHashSet<>(reviewers).equals(pr.reviewerUsers());
        if (reviewersChanged) {
            pr.participants.stream().filter(p -> p.role == Role.REVIEWER && !reviewers.contains(p.user))
                    .forEach(p -> p.role = Role.PARTICIPANT);
            reviewers.forEach(reviewer -> pr.participant(reviewer, Role.REVIEWER));
        }
        pr.touch();
        pr.activity(user, Action.UPDATED, pr.updated);
        write(pr);
        return reviewersChanged;
    }

    /** Merges, declines or reopens the pull request as the user; false when it is not in the state it must be in. */
    synchronized boolean close(Pr pr, Model.User user, PullRequestState from, PullRequestState state) {
        if (pr.state != from) {
            return false;
        }
        pr.state = state;
        pr.touch();
        pr.closed = state == PullRequestState.OPEN ? null : pr.updated;
        pr.activity(user, state == PullRequestState.MERGED ? Action.MERGED
                : state == PullRequestState.DECLINED ? Action.DECLINED : Action.REOPENED, pr.updated);
        write(pr);
        return true;
    }

    synchronized void delete(Pr pr) {
        pullRequests.remove(pr);
        sql(connection -> deleteRows(connection, pr));
    }

    /** A deleted repository's pull requests go with it. */
    @EventListener
    public synchronized void onRepositoryDeleted(RepositoryDeletedEvent event) {
        List<Pr> gone = pullRequests.stream().filter(pr -> pr.repository.id == event.getRepository().getId())
                .collect(Collectors.toList());
        gone.forEach(this::delete);
    }

    synchronized Pr find(Repository repository, long id) {
        return pullRequests.stream().filter(pr -> pr.repository.id == repository.getId() && pr.id == id).findFirst().orElse(null);
    }

    private void add(Seed.PullRequest seed) {
        String[] repository = seed.repository.split("/", 2);
        Model.Repo repo = Objects.requireNonNull(model.repository(repository[0], repository[1]), "repository " + seed.repository);
        Pr pr = new Pr(++lastGlobalId, nextId(repo, seed.id), repo, seed.title, seed.description, seed.fromRef, seed.toRef,
                new Date(seed.created), user(seed.author));
        pr.state = PullRequestState.valueOf(seed.state.toUpperCase());
        pr.updated = new Date(Math.max(seed.updated, seed.created));
        pr.closed = seed.closed != null ? new Date(seed.closed) : pr.state == PullRequestState.OPEN ? null : pr.updated;
        seed.reviewers.forEach(name -> pr.participant(user(name), Role.REVIEWER));
        pr.activity(pr.author.user, Action.OPENED, pr.created);
        seed.activities.forEach(a -> pr.activity(user(a.user), Action.valueOf(a.action.toUpperCase()), new Date(a.time)));
        seed.tasks.forEach(t -> pr.tasks.add(new Task(user(t.author), t.text, TaskState.valueOf(t.state.toUpperCase()),
                new Date(t.created))));
        pullRequests.add(pr);
        write(pr);
    }

    private Model.User user(String name) {
        return Objects.requireNonNull(model.user(name), "user " + name);
    }

    /** The seed's id when it gives one, else the repository's next. */
    private long nextId(Model.Repo repository, long wanted) {
        long id = wanted > 0 ? wanted : lastIds.getOrDefault(repository.id, 0L) + 1;
        lastIds.merge(repository.id, id, Math::max);
        return id;
    }

    /** Replaces the pull request's rows by its current state. */
    private void write(Pr pr) {
        sql(connection -> {
            deleteRows(connection, pr);
            update(connection, "insert into sta_pull_request (id, entity_version, scoped_id, pr_state, created_timestamp,"
                            + " updated_timestamp, from_repository_id, to_repository_id, from_branch_fqn, to_branch_fqn,"
                            + " from_branch_name, to_branch_name, from_hash, to_hash, title, description, locked_timestamp,"
                            + " rescoped_timestamp, closed_timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    pr.globalId, pr.version, pr.id, pr.state.getId(), time(pr.created), time(pr.updated),
                    pr.fromRef.getRepository().getId(), pr.toRef.getRepository().getId(), pr.fromRef.getId(), pr.toRef.getId(),
                    pr.fromRef.getDisplayId(), pr.toRef.getDisplayId(), hash(pr.fromRef), hash(pr.toRef), pr.title,
                    pr.description, null, time(pr.created), time(pr.closed));
            for (Participant participant : pr.participants) {
                update(connection, "insert into sta_pr_participant (id, pr_id, pr_role, user_id, participant_status,"
                                + " last_reviewed_commit) values (?, ?, ?, ?, ?, ?)",
                        ++lastRowId, pr.globalId, participant.role.ordinal(), participant.user.getId(),
                        participant.status.ordinal(), participant.status == Status.UNAPPROVED ? null : hash(pr.fromRef));
            }
            for (Activity activity : pr.activities) {
                update(connection, "insert into sta_activity (id, activity_type, created_timestamp, user_id) values (?, ?, ?, ?)",
                        activity.id, PULL_REQUEST_ACTIVITY, time(activity.time), activity.user.getId());
                update(connection, "insert into sta_pr_activity (activity_id, pr_id, pr_action) values (?, ?, ?)",
                        activity.id, pr.globalId, activity.action.ordinal());
            }
            for (Task task : pr.tasks) {
                update(connection, "insert into sta_task (id, anchor_id, anchor_type, author_id, context_id, context_type,"
                                + " created_timestamp, task_state, task_text) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        ++lastRowId, pr.globalId, PULL_REQUEST_CONTEXT, task.author.getId(), pr.globalId, PULL_REQUEST_CONTEXT,
                        time(task.created), task.state.ordinal(), task.text);
            }
        });
    }

    private static void deleteRows(Connection connection, Pr pr) throws SQLException {
        update(connection, "delete from sta_task where context_type = ? and context_id = ?", PULL_REQUEST_CONTEXT, pr.globalId);
        update(connection, "delete from sta_pr_participant where pr_id = ?", pr.globalId);
        update(connection, "delete from sta_pr_activity where pr_id = ?", pr.globalId);
        for (Activity activity : pr.activities) {
            update(connection, "delete from sta_activity where id = ?", activity.id);
        }
        update(connection, "delete from sta_pull_request where id = ?", pr.globalId);
    }

    private static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static Timestamp time(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** The commit the branch points at; the column needs a value, so a missing branch gives "". */
    private static String hash(PullRequestRef ref) {
        String hash = ref.getLatestCommit();
        return hash == null ? "" : hash;
    }

    private interface SqlWork {
        void run(Connection connection) throws SQLException;
    }

    /** Runs the work in one transaction. */
    private void sql(SqlWork work) {
        try (Connection connection = host.dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                work.run(connection);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A pull request: its id is unique within its target repository; globalId is its row's id. */
    final class Pr implements PullRequest {
        final long globalId;
        final long id;
        final Model.Repo repository;
        final Ref fromRef;
        final Ref toRef;
        final Date created;
        final Participant author;
        final Set<Participant> participants = new LinkedHashSet<>();
        final List<Activity> activities = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();
        String title;
        String description;
        PullRequestState state = PullRequestState.OPEN;
        Date updated;
        Date closed;
        int version;

        Pr(long globalId, long id, Model.Repo repository, String title, String description, String fromBranch,
           String toBranch, Date created, Model.User author) {
            this.globalId = globalId;
            this.id = id;
            this.repository = repository;
            this.title = title;
            this.description = description;
            // Both refs always lie in the target repository, so a pull request from a fork cannot
            // be made here, unlike Bitbucket.
            this.fromRef = new Ref(fromBranch, repository);
            this.toRef = new Ref(toBranch, repository);
            this.created = created;
            this.updated = created;
            this.author = participant(author, Role.AUTHOR);
        }

        /** The user's participant, made with the role when the user has none yet. */
        Participant participant(Model.User user, Role role) {
            for (Participant participant : participants) {
                if (participant.user.equals(user)) {
                    if (participant.role == Role.PARTICIPANT && role == Role.REVIEWER) {
                        participant.role = role;
                    }
                    return participant;
                }
            }
            Participant participant = new Participant(user, role);
            participants.add(participant);
            return participant;
        }

        /** Records what the user did; approving and the like set the user's status. */
        void activity(Model.User user, Action action, Date time) {
            activities.add(new Activity(++lastRowId, user, action, time));
            Status status = action == Action.APPROVED ? Status.APPROVED : action == Action.UNAPPROVED ? Status.UNAPPROVED
                    : action == Action.NEEDS_WORK ? Status.NEEDS_WORK : null;
            Participant participant = participant(user, Role.PARTICIPANT);
            participant.status = status != null ? status : participant.status;
        }

        Set<Model.User> reviewerUsers() {
            return participants.stream().filter(p -> p.role == Role.REVIEWER).map(p -> p.user)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /** A change: the update time moves on (always later than the last one) and the version goes up. */
        void touch() {
            updated = new Date(Math.max(System.currentTimeMillis(), updated.getTime() + 1));
            version++;
        }

        public long getId() { return id; }
        @Nonnull public String getTitle() { return title; }
        public String getDescription() { return description; }
        @Nonnull public PullRequestState getState() { return state; }
        @Nonnull public PullRequestParticipant getAuthor() { return author; }
        @Nonnull public PullRequestRef getFromRef() { return fromRef; }
        @Nonnull public PullRequestRef getToRef() { return toRef; }
        @Nonnull public Date getCreatedDate() { return created; }
        @Nonnull public Date getUpdatedDate() { return updated; }

        @Nonnull
        public Set<PullRequestParticipant> getReviewers() {
            return participants.stream().filter(p -> p.role == Role.REVIEWER).collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    static final class Participant implements PullRequestParticipant {
        final Model.User user;
        Role role;
        Status status = Status.UNAPPROVED;

        Participant(Model.User user, Role role) {
            this.user = user;
            this.role = role;
        }

        @Nonnull public ApplicationUser getUser() { return user; }
        public boolean isApproved() { return status == Status.APPROVED; }
    }

    /** A branch of a repository; its latest commit is read from git each time. */
    static final class Ref implements PullRequestRef {
        final String branch;
        final Model.Repo repository;

        Ref(String branch, Model.Repo repository) {
            this.branch = branch.startsWith("refs/heads/") ? branch.substring("refs/heads/".length()) : branch;
            this.repository = repository;
        }

        @Nonnull public String getId() { return "refs/heads/" + branch; }
        @Nonnull public String getDisplayId() { return branch; }
        @Nonnull public Repository getRepository() { return repository; }

        /** Null when the branch does not exist. */
        public String getLatestCommit() {
            // Because the hash is read live, it follows the branch as it moves, unlike Bitbucket,
            // which keeps the commit recorded when the pull request was opened or last rescoped.
            return Git.commit(repository.dir, getId());
        }
    }

    static final class Activity {
        final long id;
        final Model.User user;
        final Action action;
        final Date time;

        Activity(long id, Model.User user, Action action, Date time) {
            this.id = id;
            this.user = user;
            this.action = action;
            this.time = time;
        }
    }

    static final class Task {
        final Model.User author;
        final String text;
        final TaskState state;
        final Date created;

        Task(Model.User author, String text, TaskState state, Date created) {
            this.author = author;
            this.text = text;
            this.state = state;
            this.created = created;
        }
    }
}
