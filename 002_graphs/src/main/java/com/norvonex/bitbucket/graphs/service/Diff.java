/*
 * Holds the added and deleted line counts of one commit. The nested Builder parses them from a git
 * shortstat line such as " 3 files changed, 10 insertions(+), 2 deletions(-)", and a count whose
 * phrase is absent stays zero.
 */
package com.norvonex.bitbucket.graphs.service;

import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;

public class Diff {

    /**
     * Returned by Diffs.get for any commit that has no parsed entry.
     */
    static final Diff EMPTY = new Diff(0, 0);

    private int added;

    private int deleted;

    private Diff(int added, int deleted) {
        this.added = added;
        this.deleted = deleted;
    }

    public Integer added() {
        return added;
    }

    public Integer deleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "Diff{" +
                "added=" + added +
                ", deleted=" + deleted +
                '}';
    }

    public static class Builder {

        private static Pattern INSERTION = Pattern.compile("(\\d+) insertion");

        private static Pattern DELETION = Pattern.compile("(\\d+) deletion");

        private String diff;

        /**
         * Finds the first match of the pattern in the current text and parses its digits. No match
         * gives 0, and so do digits that overflow an int, because NumberUtils falls back to the
         * default. diff() must be called first. The singular pattern also matches the plural, so
         * "5 insertions(+)" gives 5.
         */
        private Function<Pattern, Integer> extractor = pattern -> {
            Matcher matcher = pattern.matcher(diff);

            return matcher.find() ? NumberUtils.toInt(matcher.group(1), 0) : 0;
        };

        public Builder diff(String diff) {
            this.diff = Objects.requireNonNull(diff);
            return this;
        }

        public Diff build() {
            return new Diff(
                    extractor.apply(INSERTION),
                    extractor.apply(DELETION)
            );
        }
    }
}
