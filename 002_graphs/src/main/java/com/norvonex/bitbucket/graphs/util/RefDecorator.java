/*
 * Passes on only the non-merge commits reachable from a head, while commits may arrive in any
 * order. acceptable holds hashes known to be ancestors but not yet seen. A commit found in that
 * set is forwarded if it is not a merge, and its parents are added to the set. A commit that
 * arrives before it is known to be reachable is parked in reserve, then released when an accepted
 * commit names it as a parent. The one-argument of skips ancestry and only drops merges.
 */
package com.norvonex.bitbucket.graphs.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

public class RefDecorator implements Consumer<AoCommit> {

    /**
     * Hashes reachable from the head that have not arrived yet.
     */
    private Set<String> acceptable;
    private Consumer<AoCommit> consumer;

    /**
     * Commits received before they were known to be reachable, keyed by hash; a commit that is
     * never reached stays here.
     */
    private Map<String, AoCommit> reserve;

    private RefDecorator(Set<String> acceptable, Consumer<AoCommit> consumer) {
        this.acceptable = acceptable;
        this.consumer = consumer;
        this.reserve = Maps.newHashMap();
    }

    public static Consumer<AoCommit> of(String head, Consumer<AoCommit> consumer) {
        return new RefDecorator(Sets.newHashSet(head), consumer);
    }

    public static Consumer<AoCommit> of(Consumer<AoCommit> consumer) {
        return commit -> {
            if (!CommitsUtil.isMergeCommit(commit)) {
                consumer.accept(commit);
            }
        };
    }

    @Override
    public void accept(AoCommit commit) {
        String hash = commit.getHashId();
        List<String> parents = CommitsUtil.parents(commit.getParentHashIds());
        if (acceptable.remove(hash)) {
            acceptable.addAll(parents);

            // Merge commits are not forwarded, but their parents are still followed.
            if (parents.size() <= 1) {
                consumer.accept(commit);
            }

            // Breadth-first walk over parked ancestors: each released commit's parents are queued
            // and marked acceptable, so a chain that arrived early is flushed in one call. For
            // example, if C arrives with parent B parked and B's parent A parked, B is released
            // and then A.
            Queue<String> queue = Lists.newLinkedList(parents);
            while (!queue.isEmpty()) {
                AoCommit missing = reserve.remove(queue.poll());
                if (missing != null) {
                    String missingHash = missing.getHashId();
                    List<String> missingParents = CommitsUtil.parents(missing.getParentHashIds());

                    if (missingParents.size() <= 1) {
                        consumer.accept(missing);
                    }
                    acceptable.remove(missingHash);
                    queue.addAll(missingParents);
                    acceptable.addAll(missingParents);
                }
            }
        } else {
            reserve.put(hash, commit);
        }
    }


}
