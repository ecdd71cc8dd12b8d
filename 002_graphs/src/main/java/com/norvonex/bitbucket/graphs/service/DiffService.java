/*
 * Runs git log with --shortstat through the Bitbucket SCM command builder to collect added and
 * deleted line counts per commit. It covers either every ref of a repository or the span given by
 * a Commits collection. DiffShortstatOutputHandler parses the output into a Diffs map, and merge
 * commits are left out. A run that exits with an error or writes to stderr is logged by
 * LogThrowableExitHandler, not thrown.
 */
package com.norvonex.bitbucket.graphs.service;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.ScmCommandBuilder;
import com.atlassian.bitbucket.scm.ScmService;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.idx.commits.Commits;

import java.util.concurrent.TimeUnit;

public class DiffService {

    private ScmService scm;

    public DiffService(ScmService scm) {
        this.scm = scm;
    }

    public Diffs shortstat(Repository repository) {
        return shortstat(repository, "--all");
    }

    public Diffs shortstat(Commits commits) {
        // An empty collection yields an empty Diffs without running git. Otherwise last() becomes
        // the start of the range and first() its end.
        return commits.isEmpty() ? new Diffs() : shortstat(commits.last(), commits.first());
    }

    private Diffs shortstat(Commit from, Commit to) {
        return shortstat(from.getRepository(), range(from, to));
    }

    private Diffs shortstat(Repository repository, String range) {
        Command<Diffs> command =
                scm.createBuilder(repository)
                        .command("log")
                        .argument(range)
                        .argument("--pretty=format:%H")
                        .argument("--shortstat")
                        .argument("--no-merges")
                        .exitHandler(new LogThrowableExitHandler())
                        .build(new DiffShortstatOutputHandler());

        // Both the execution limit and the idle limit are 40 minutes, which is 2400 seconds.
        command.setExecutionTimeout(TimeUnit.MINUTES.toSeconds(40));
        command.setIdleTimeout(TimeUnit.MINUTES.toSeconds(40));

        return command.call();
    }

    /**
     * A commit with no parents gives only the end id, so git lists all ancestors of the end,
     * including that root. Otherwise the range starts at the first parent of from so that from
     * itself is included: parents [p1, p2] and end t give "p1..t".
     */
    private String range(Commit from, Commit to) {
        if (from.getParents().isEmpty()) {
            return to.getId();
        } else {
            return String.format("%s..%s", Lists.newArrayList(from.getParents()).get(0).getId(), to.getId());
        }
    }
}
