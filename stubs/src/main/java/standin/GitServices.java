// Stand-in host: refs, commits, changesets, blame and SCM commands, each answered by git in the repository on disk.
package standin;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.ChangesetsRequest;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitCallback;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.content.Blame;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.content.ChangeType;
import com.atlassian.bitbucket.content.ContentService;
import com.atlassian.bitbucket.content.Path;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefOrder;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryBranchesRequest;
import com.atlassian.bitbucket.repository.RepositoryTagsRequest;
import com.atlassian.bitbucket.repository.ResolveRefRequest;
import com.atlassian.bitbucket.repository.SimpleBranch;
import com.atlassian.bitbucket.repository.Tag;
import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.CommandExitHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.CommitsCommandParameters;
import com.atlassian.bitbucket.scm.ScmCommandBuilder;
import com.atlassian.bitbucket.scm.ScmCommandFactory;
import com.atlassian.bitbucket.scm.ScmService;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.user.SimplePerson;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public final class GitServices {
    /** Fields of a commit as `git log` prints them, separated by US (0x1f); commits end with NUL (-z). */
    private static final String COMMIT_FORMAT = "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%B";

    private GitServices() {
    }

    static void provide(Host host, Model model) {
        host.provide(RefService.class, new Refs(model));
        host.provide(CommitService.class, new Commits(model));
        host.provide(ContentService.class, new Contents(model));
        host.provide(ScmService.class, new Scm(model));
    }

    /** The folder of a repository of the model. */
    static File dir(Model model, Repository repository) {
        Model.Repo repo = repository instanceof Model.Repo ? (Model.Repo) repository : model.repository(repository.getId());
        if (repo == null) {
            throw new IllegalArgumentException("No repository " + repository.getId());
        }
        return repo.dir;
    }

    /** Branches and tags, from `git for-each-ref`. */
    static class Refs implements RefService {
        private final Model model;

        Refs(Model model) {
            this.model = model;
        }

        public Page<Branch> getBranches(RepositoryBranchesRequest request, PageRequest pageRequest) {
            String filter = request.getFilterText() == null ? "" : request.getFilterText().toLowerCase(Locale.ROOT);
            List<Branch> branches = branches(request.getRepository(), request.getOrder()).stream()
                    .filter(b -> b.getDisplayId().toLowerCase(Locale.ROOT).contains(filter))
                    .collect(Collectors.toList());
            return Services.page(branches, pageRequest);
        }

        public Page<Tag> getTags(RepositoryTagsRequest request, PageRequest pageRequest) {
            return Services.page(tags(request.getRepository(), request.getOrder()), pageRequest);
        }

        /** A full ref name or a short branch or tag name; branches win. */
        public Ref resolveRef(ResolveRefRequest request) {
            String id = request.getRefId();
            if (id == null) {
                return null;
            }
            return Stream.concat(branches(request.getRepository(), RefOrder.ALPHABETICAL).stream(),
                            tags(request.getRepository(), RefOrder.ALPHABETICAL).stream())
                    .filter(r -> r.getId().equals(id) || r.getDisplayId().equals(id))
                    .findFirst().orElse(null);
        }

        List<Branch> branches(Repository repository, RefOrder order) {
            File dir = dir(model, repository);
            String head = defaultBranch(dir);
            return refs(dir, "refs/heads", order, "-committerdate").stream()
                    .map(r -> new SimpleBranch.Builder().id(r[0]).displayId(r[0].substring("refs/heads/".length()))
                            .latestCommit(r[1]).isDefault(r[0].equals(head)).build())
                    .collect(Collectors.toList());
        }

        List<Tag> tags(Repository repository, RefOrder order) {
            return refs(dir(model, repository), "refs/tags", order, "-creatordate").stream()
                    .map(r -> new GitTag(r[0], r[0].substring("refs/tags/".length()), r[1]))
                    .collect(Collectors.toList());
        }

        /** Name and commit (an annotated tag peeled) of each ref under the prefix. */
        private static List<String[]> refs(File dir, String prefix, RefOrder order, String byModification) {
            String sort = order == RefOrder.MODIFICATION ? byModification : "refname";
            return Git.run(dir, "for-each-ref", "--sort=" + sort, "--format=%(refname)%00%(objectname)%00%(*objectname)", prefix)
                    .lines().filter(l -> !l.isEmpty())
                    .map(l -> {
                        String[] f = l.split("\0", -1);
                        return new String[]{f[0], f[2].isEmpty() ? f[1] : f[2]};
                    })
                    .collect(Collectors.toList());
        }
    }

    /** The branch HEAD names, or null when HEAD is detached. */
    static String defaultBranch(File dir) {
        try {
            String head = Git.run(dir, "symbolic-ref", "-q", "HEAD").trim();
            return head.isEmpty() ? null : head;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    static class GitTag implements Tag {
        private final String id;
        private final String displayId;
        private final String latestCommit;

        GitTag(String id, String displayId, String latestCommit) {
            this.id = id;
            this.displayId = displayId;
            this.latestCommit = latestCommit;
        }

        @Nonnull public String getId() { return id; }
        @Nonnull public String getDisplayId() { return displayId; }
        public String getLatestCommit() { return latestCommit; }
    }

    /** Changesets, from `git diff-tree --name-status` (merges against their first parent). */
    static class Commits implements CommitService {
        private final Model model;

        Commits(Model model) {
            this.model = model;
        }

        public Page<Changeset> getChangesets(ChangesetsRequest request, PageRequest pageRequest) {
            Repository repository = request.getRepository();
            File dir = dir(model, repository);
            List<String> ids = new ArrayList<>();
            for (String id : request.getCommitIds()) {
                if (Git.commit(dir, id) != null) {
                    ids.add(id);
                } else if (!request.isIgnoreMissing()) {
                    throw new IllegalArgumentException("No commit " + id + " in " + repository);
                }
            }
            Page<String> page = Services.page(ids, pageRequest);
            List<Changeset> changesets = new ArrayList<>();
            for (String id : page.getValues()) {
                Commit commit = log(repository, dir, List.of("-1", id, "--")).get(0);
                List<Change> changes = Git.run(dir, "diff-tree", "-r", "--root", "--no-commit-id", "--name-status", "-M",
                                "--diff-merges=first-parent", id)
                        .lines().filter(l -> !l.isEmpty()).map(GitChange::parse).collect(Collectors.toList());
                PageRequest changesRequest = PageUtils.newRequest(0, request.getMaxChangesPerCommit());
                changesets.add(new GitChangeset(commit, Services.page(changes, changesRequest)));
            }
            return PageUtils.createPage(changesets, page.getIsLastPage(), pageRequest);
        }
    }

    record GitChangeset(Commit getToCommit, Page<Change> getChanges) implements Changeset {
    }

    /**
     * For a rename or copy only the new path, the last tab-separated field, is kept; Bitbucket's
     * Change also reports the source path, which this stub leaves out.
     */
    record GitChange(Path getPath, ChangeType getType) implements Change {
        /** A line of `--name-status`: the status letter (and score), then the path, or the old and new paths. */
        static GitChange parse(String line) {
            String[] fields = line.split("\t");
            ChangeType type = switch (fields[0].charAt(0)) {
                case 'A' -> ChangeType.ADD;
                case 'C' -> ChangeType.COPY;
                case 'D' -> ChangeType.DELETE;
                case 'M', 'T' -> ChangeType.MODIFY;
                case 'R' -> ChangeType.MOVE;
                default -> ChangeType.UNKNOWN;
            };
            return new GitChange(new GitPath(fields[fields.length - 1]), type);
        }
    }

    record GitPath(String path) implements Path {
        @Nonnull
        @Override
        public String toString() {
            return path;
        }
    }

    /** Blame, from `git blame --porcelain`: one entry per run of lines that one commit last changed. Public: looked up by reflection. */
    public static class Contents implements ContentService {
        private final Model model;

        Contents(Model model) {
            this.model = model;
        }

        @Nonnull
        @Override
        public Page<Blame> getBlame(@Nonnull Repository repository, @Nonnull String commitId, @Nonnull String path,
                                    @Nonnull PageRequest pageRequest) {
            List<Blame> blames = new ArrayList<>();
            java.util.Map<String, Person> authors = new java.util.HashMap<>();
            String commit = null;
            int lines = 0;
            String name = null;
            for (String line : Git.run(dir(model, repository), "blame", "--porcelain", commitId, "--", path).split("\n")) {
                String[] fields = line.split(" ");
                if (fields.length == 4 && fields[0].length() == 40 && !line.startsWith("\t")) {
                    if (commit != null) {
                        blames.add(new GitBlame(authors.get(commit), commit, lines));
                    }
                    commit = fields[0];
                    lines = Integer.parseInt(fields[3]);
                } else if (line.startsWith("author ")) {
                    name = line.substring("author ".length());
                } else if (line.startsWith("author-mail ")) {
                    String mail = line.substring("author-mail ".length()).replaceAll("^<|>$", "");
                    authors.put(commit, new SimplePerson(name, mail));
                }
            }
            if (commit != null) {
                blames.add(new GitBlame(authors.get(commit), commit, lines));
            }
            return Services.page(blames, pageRequest);
        }
    }

    /**
     * Bitbucket's Blame also carries each run's first line number and file name; this stub keeps
     * only the author, the commit and the count of spanned lines.
     */
    record GitBlame(Person getAuthor, String getCommitId, int getSpannedLines) implements Blame {
    }

    /**
     * No committer or committer timestamp is kept, unlike Bitbucket's Commit; the author is the
     * only person read from the log.
     */
    record GitCommit(String getId, String getDisplayId, Person getAuthor, Date getAuthorTimestamp, String getMessage,
                     Collection<MinimalCommit> getParents, Repository getRepository) implements Commit {
    }

    record GitMinimalCommit(String getId, String getDisplayId) implements MinimalCommit {
    }

    /** Reads the commits `git log -z` prints with COMMIT_FORMAT, one at a time. */
    static final class CommitReader {
        private final Repository repository;
        private final Reader in;

        CommitReader(Repository repository, InputStream in) {
            this.repository = repository;
            this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        /** The next commit, or null at the end. */
        Commit next() throws IOException {
            StringBuilder record = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != 0) {
                record.append((char) c);
            }
            if (record.length() == 0) {
                return c == -1 ? null : next();
            }
            String[] f = record.toString().split("\u001f", 6);
            List<MinimalCommit> parents = f[1].isEmpty() ? List.of()
                    : Arrays.stream(f[1].split(" ")).map(p -> (MinimalCommit) new GitMinimalCommit(p, abbreviate(p))).collect(Collectors.toList());
            return new GitCommit(f[0], abbreviate(f[0]), new SimplePerson(f[2], f[3]), new Date(Long.parseLong(f[4]) * 1000),
                    f[5].stripTrailing(), parents, repository);
        }

        /** The remaining commits. */
        List<Commit> all() throws IOException {
            List<Commit> commits = new ArrayList<>();
            for (Commit commit = next(); commit != null; commit = next()) {
                commits.add(commit);
            }
            return commits;
        }
    }

    static String abbreviate(String id) {
        return id.substring(0, Math.min(11, id.length()));
    }

    /** The commits `git log` lists with these arguments. */
    static List<Commit> log(Repository repository, File dir, List<String> arguments) {
        return new GitCommand<>(dir, "log", logArguments(arguments), output -> new CommitReader(repository, output).all(), null).call();
    }

    private static List<String> logArguments(List<String> arguments) {
        List<String> all = new ArrayList<>(List.of("-z", COMMIT_FORMAT));
        all.addAll(arguments);
        return all;
    }

    /** The revisions of commits parameters: --all, or the includes and the excludes each with ^; then "--". */
    static List<String> revisions(CommitsCommandParameters parameters) {
        List<String> revisions = new ArrayList<>();
        if (parameters.isAll()) {
            revisions.add("--all");
        } else {
            revisions.addAll(parameters.getIncludes());
            parameters.getExcludes().forEach(e -> revisions.add("^" + e));
        }
        revisions.add("--");
        return revisions;
    }

    /** Reads a command's standard output into its result. */
    @FunctionalInterface
    interface Output<T> {
        T read(InputStream output) throws IOException;
    }

    /** Runs `git command arguments` in a repository; stdout goes to the output, exit code and stderr to the exit handler. */
    static class GitCommand<T> implements Command<T> {
        private final File dir;
        private final List<String> commandLine = new ArrayList<>();
        private final Output<T> output;
        private final CommandExitHandler exitHandler;

        GitCommand(File dir, String command, List<String> arguments, Output<T> output, CommandExitHandler exitHandler) {
            this.dir = dir;
            this.commandLine.add(command);
            this.commandLine.addAll(arguments);
            this.output = output;
            this.exitHandler = exitHandler;
        }

        /** Without an exit handler a failing command throws. */
        public T call() {
            String name = "git " + String.join(" ", commandLine);
            Process process = Git.start(dir, commandLine);
            CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> {
                try {
                    return Git.read(process.getErrorStream());
                } catch (IOException e) {
                    return e.toString();
                }
            });
            T result = null;
            Throwable thrown = null;
            boolean stopped = false;
            try (InputStream stdout = process.getInputStream()) {
                process.getOutputStream().close();
                result = output.read(stdout);
                stopped = stdout.read() != -1;
            } catch (IOException | RuntimeException e) {
                thrown = e;
            }
            if (stopped || thrown != null) {
                process.destroy();
            }
            int exitCode;
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                exitCode = -1;
                thrown = e;
            }
            String errors = stderr.join();
            if (stopped && thrown == null) {
                // The output was not read to its end (a callback asked to stop): the command was cancelled.
                if (exitHandler != null) {
                    exitHandler.onCancel(name, exitCode, errors, null);
                }
            } else if (exitHandler != null) {
                exitHandler.onExit(name, exitCode, errors, thrown);
            } else if (thrown != null) {
                throw new IllegalStateException(name + ": " + errors, thrown);
            } else if (exitCode != 0) {
                throw new IllegalStateException(name + " exited with " + exitCode + ": " + errors);
            }
            return result;
        }

        /** Ignored: the stand-in lets every command run to its end. */
        public void setExecutionTimeout(long seconds) {
        }

        /** Ignored: the stand-in lets every command run to its end. */
        public void setIdleTimeout(long seconds) {
        }
    }

    /** Commands built from a command and its arguments, and the ready-made commits commands. */
    static class Scm implements ScmService {
        private final Model model;

        Scm(Model model) {
            this.model = model;
        }

        public ScmCommandBuilder createBuilder(Repository repository) {
            File dir = dir(model, repository);
            return new ScmCommandBuilder() {
                private String command;
                private final List<String> arguments = new ArrayList<>();
                private CommandExitHandler exitHandler;

                public ScmCommandBuilder command(String value) {
                    command = value;
                    return this;
                }

                public ScmCommandBuilder argument(String value) {
                    arguments.add(value);
                    return this;
                }

                public ScmCommandBuilder exitHandler(CommandExitHandler value) {
                    exitHandler = value;
                    return this;
                }

                public <T> Command<T> build(CommandOutputHandler<T> outputHandler) {
                    return new GitCommand<>(dir, command, new ArrayList<>(arguments), output -> {
                        outputHandler.process(output);
                        return outputHandler.getOutput();
                    }, exitHandler);
                }
            };
        }

        public ScmCommandFactory getCommandFactory(Repository repository) {
            File dir = dir(model, repository);
            return new ScmCommandFactory() {
                /** Streams newest first until the callback answers false. */
                public Command<Void> commits(CommitsCommandParameters parameters, CommitCallback callback) {
                    // Only onCommit is called; the callback's onStart and onEnd, which Bitbucket
                    // calls before and after the commits, are never called here.
                    return new GitCommand<>(dir, "log", logArguments(revisions(parameters)), output -> {
                        CommitReader reader = new CommitReader(repository, output);
                        for (Commit commit = reader.next(); commit != null && callback.onCommit(commit); commit = reader.next()) {
                            // each commit went to the callback
                        }
                        return null;
                    }, null);
                }

                /** Reads one more commit than the page holds to tell whether another page follows. */
                public Command<Page<Commit>> commits(CommitsCommandParameters parameters, PageRequest pageRequest) {
                    List<String> arguments = new ArrayList<>(List.of("--skip=" + pageRequest.getStart(),
                            "--max-count=" + (pageRequest.getLimit() + 1)));
                    arguments.addAll(revisions(parameters));
                    return new GitCommand<>(dir, "log", logArguments(arguments), output -> {
                        List<Commit> commits = new CommitReader(repository, output).all();
                        boolean last = commits.size() <= pageRequest.getLimit();
                        return PageUtils.createPage(last ? commits : commits.subList(0, pageRequest.getLimit()), last, pageRequest);
                    }, null);
                }
            };
        }
    }
}
