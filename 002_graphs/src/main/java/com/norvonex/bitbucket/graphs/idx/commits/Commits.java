/*
 * Holds the commits streamed for one indexing run, in arrival order, plus a supplier for their
 * diff summary. The indexing service fills it through add, sets the supplier, then passes the
 * whole object to storage.
 */
package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.service.Diffs;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class Commits {

    private List<Commit> delegate = Lists.newArrayList();
    private Supplier<Diffs> diffsSupplier;

    public boolean add(Commit commit) {
        // ArrayList.add always returns true, so when this method is used as the commit streaming
        // callback every commit is accepted and streaming continues.
        return delegate.add(commit);
    }

    public Map<String, Commit> map() {
        // Keyed by commit id; two commits with the same id make toMap throw IllegalStateException.
        return delegate.stream().collect(Collectors.toMap(MinimalCommit::getId, commit -> commit));
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public int size() {
        return delegate.size();
    }

    public Commit first() {
        return delegate.get(0);
    }

    public Commit last() {
        return delegate.get(delegate.size() - 1);
    }

    public Diffs diffs() {
        // Runs the supplier on each call; throws NullPointerException if diffs(Supplier) was never
        // called.
        return diffsSupplier.get();
    }

    public void diffs(Supplier<Diffs> diffsSupplier) {
        this.diffsSupplier = diffsSupplier;
    }
}
