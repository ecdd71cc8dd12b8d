// Stand-in host: runs git in a repository on disk, provides the git-backed services and watches every repository's refs.
package standin;

import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.SimpleBranch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Git {
    private static final Logger log = LoggerFactory.getLogger(Git.class);

    private Git() {
    }

    /** The git-backed services: refs, commits, changes, blame and commands; and the background check of every repository's refs. */
    static void provide(Host host, Model model) {
        GitServices.provide(host, model);
        host.provide(RefCheck.class, new RefCheck(host, model));
    }

    static void stop(Host host) {
        RefCheck check = host.service(RefCheck.class);
        if (check != null) {
            check.timer.shutdownNow();
        }
    }

    /**
     * Every 2 seconds compares each repository's branches and tags with what it saw before and publishes
     * RepositoryRefsChangedEvent for the ones that changed. What it sees first of a repository (all of them at
     * start, a fork when it appears) it only remembers.
     */
    static final class RefCheck {
        private static final String ZEROS = "0".repeat(40);

        private final Host host;
        private final Model model;
        private final Map<Integer, Map<String, String>> known = new HashMap<>();
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ref-check");
            thread.setDaemon(true);
            return thread;
        });

        RefCheck(Host host, Model model) {
            this.host = host;
            this.model = model;
            check();
            // Ref changes are found by polling rather than published as each push lands, as the
            // real host does. So an event comes up to about two seconds after a push, several
            // pushes within one interval arrive as a single event, and a ref that moves and moves
            // back between two checks is never reported.
            timer.scheduleWithFixedDelay(this::check, 2, 2, TimeUnit.SECONDS);
        }

        private synchronized void check() {
            known.keySet().retainAll(model.repositories.stream().map(r -> r.id).collect(Collectors.toSet()));
            for (Model.Repo repository : model.repositories) {
                try {
                    Map<String, String> refs = refs(repository.dir);
                    Map<String, String> before = known.put(repository.id, refs);
                    if (before != null && !before.equals(refs)) {
                        host.events.publish(new RepositoryRefsChangedEvent(host, repository, changes(repository.dir, before, refs)));
                    }
                } catch (RuntimeException e) {
                    log.warn("Ref check of {} failed", repository, e);
                }
            }
        }

        private static Map<String, String> refs(File dir) {
            Map<String, String> refs = new TreeMap<>();
            run(dir, "for-each-ref", "--format=%(refname) %(objectname)", "refs/heads", "refs/tags").lines()
                    .filter(l -> !l.isEmpty())
                    .forEach(l -> refs.put(l.substring(0, l.lastIndexOf(' ')), l.substring(l.lastIndexOf(' ') + 1)));
            return refs;
        }

        private static List<RefChange> changes(File dir, Map<String, String> before, Map<String, String> after) {
            String head = GitServices.defaultBranch(dir);
            List<RefChange> changes = new ArrayList<>();
            Set<String> names = new TreeSet<>(before.keySet());
            names.addAll(after.keySet());
            for (String name : names) {
                String from = before.getOrDefault(name, ZEROS);
                String to = after.getOrDefault(name, ZEROS);
                if (!from.equals(to)) {
                    RefChangeType type = !before.containsKey(name) ? RefChangeType.ADD
                            : !after.containsKey(name) ? RefChangeType.DELETE : RefChangeType.UPDATE;
                    changes.add(new Change(ref(name, to.equals(ZEROS) ? null : to, name.equals(head)), from, to, type));
                }
            }
            return changes;
        }

        private static Ref ref(String name, String latestCommit, boolean isDefault) {
            if (name.startsWith("refs/tags/")) {
                return new GitServices.GitTag(name, name.substring("refs/tags/".length()), latestCommit);
            }
            return new SimpleBranch.Builder().id(name).displayId(name.substring("refs/heads/".length()))
                    .latestCommit(latestCommit).isDefault(isDefault).build();
        }
    }

    record Change(Ref getRef, String getFromHash, String getToHash, RefChangeType getType) implements RefChange {
    }

    public static Process start(File dir, List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(arguments);
        try {
            return new ProcessBuilder(command).directory(dir).redirectErrorStream(false).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The standard output of `git arguments`; a failing command throws with its error output. */
    public static String run(File dir, String... arguments) {
        Process process = start(dir, Arrays.asList(arguments));
        try {
            process.getOutputStream().close();
            String out = read(process.getInputStream());
            String err = read(process.getErrorStream());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("git " + String.join(" ", arguments) + ": " + err);
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The commit the revision names, or null when it names none. */
    static String commit(File dir, String revision) {
        try {
            return run(dir, "rev-parse", "-q", "--verify", revision + "^{commit}").trim();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
