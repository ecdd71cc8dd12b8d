/*
 * Holds one contributor's share of a file: author details, line count and distinct commit count.
 * Views order from largest to smallest contribution. The Builder receives a group of contributor
 * records, a summed line count and a set of commit ids; it resolves the author through
 * ContributorsDetailsHelper and keeps only the size of the commit set.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.file;

import com.norvonex.bitbucket.graphs.entity.contributors.repository.ContributorAuthorEntity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.manager.ContributorsDetailsHelper;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;

public class FileContributorView implements Comparable<FileContributorView> {
    @XmlElement(name = "author")
    private ContributorAuthorEntity author;
    @XmlElement(name = "lines")
    private int                     lines;
    @XmlElement(name = "commits")
    private int                     commits;

    public FileContributorView(ContributorAuthorEntity author, int lines, int commits) {
        this.author  = author;
        this.lines   = lines;
        this.commits = commits;
    }

    @Override
    public int compareTo(@Nonnull FileContributorView o) {
        // Descending order: more lines come first, and when lines are equal, more commits come
        // first. For example, this view with 10 lines against o with 4 gives 4 - 10 = -6, so this
        // view sorts first.
        return o.lines != this.lines ? (o.lines - this.lines) : (o.commits - this.commits);
    }

    public static class Builder {
        private ContributorsDetailsHelper detailsHelper;
        private List<AoContributor> contributors;
        private int lines;
        private Set<String> commits;

        public Builder(ContributorsDetailsHelper detailsHelper) {
            this.detailsHelper = detailsHelper;
        }

        public Builder contributors(List<AoContributor> contributors) {
            this.contributors = contributors;
            return this;
        }

        public Builder lines(int lines) {
            this.lines = lines;
            return this;
        }

        public Builder commits(Set<String> commits) {
            this.commits = commits;
            return this;
        }

        /**
         * commits must be set before build(), and only its size is kept, so duplicate ids were
         * already collapsed by the set.
         */
        public FileContributorView build() {
            return new FileContributorView(detailsHelper.getAuthor(contributors),
                                           lines,
                                           commits.size());

        }
    }
}
