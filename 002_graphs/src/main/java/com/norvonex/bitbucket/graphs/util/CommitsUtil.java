/*
 * Encodes a commit's parent ids as an underscore-joined string, decodes that string, and
 * classifies stored commits. A stored commit counts as a merge when its parent string is longer
 * than one 40-character hash. distinctByHash hands out a stateful filter that keeps the first
 * commit seen for each hash.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.commit.MinimalCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CommitsUtil {

    private static final String PARENT_SEPARATOR = "_";
    private static final Predicate<String> isSHA1 = Pattern.compile("[a-fA-F0-9]{40}").asPredicate();

    private CommitsUtil() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * The length check runs before the regex because the pattern is unanchored and asPredicate
     * uses find, so a longer string containing 40 hex characters would otherwise match.
     */
    public static boolean isSHA1(String sha1) {
        return sha1 != null && sha1.length() == 40 && isSHA1.test(sha1);
    }

    public static String parents(Collection<MinimalCommit> commits) {
        if (commits.isEmpty()) {
            return "";
        }
        return commits.stream()
                .map(MinimalCommit::getId)
                .collect(Collectors.joining(PARENT_SEPARATOR));
    }

    /**
     * Drops every token that is not a 40-character hex hash, including the blank token that a null
     * or empty input produces.
     */
    public static List<String> parents(String parents) {
        return Arrays.stream(StringUtils.defaultString(parents).split(PARENT_SEPARATOR))
                .filter(CommitsUtil::isSHA1)
                .collect(Collectors.toList());
    }

    /**
     * Two joined parents take 81 characters, so any length above 40 means more than one parent.
     */
    public static Boolean isMergeCommit(AoCommit commit) {
        return StringUtils.defaultString(commit.getParentHashIds()).length() > 40;
    }

    public static List<AoCommit> excludeMerges(List<AoCommit> commits) {
        return commits.stream().filter(commit -> !isMergeCommit(commit)).collect(Collectors.toList());
    }

    /**
     * Each returned predicate owns its own set, so a fresh one is needed for each stream; the
     * first commit with a given hash passes and later ones fail.
     */
    public static Predicate<AoCommit> distinctByHash() {
        Set<String> unique = new HashSet<>();
        return commit -> unique.add(commit.getHashId());
    }
}
