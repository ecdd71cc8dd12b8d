/*
 * Builds the commits graph response: the Builder takes a list of indexed commits, and build() maps
 * each one to a CommitsGraphChangesetView in the same order, serialized under values.
 */
package com.norvonex.bitbucket.graphs.entity.commits;

import com.norvonex.bitbucket.graphs.entity.GraphView;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

public class CommitsGraphView implements GraphView {
    @XmlElement(name = "values")
    private List<CommitsGraphChangesetView> changesets;

    private CommitsGraphView(List<CommitsGraphChangesetView> changesets) {
        this.changesets = changesets;
    }

    public static class Builder {
        private List<AoCommit> changesets;

        public Builder changesets(List<AoCommit> changesets) {
            this.changesets = changesets;
            return this;
        }

        /**
         * changesets must be set before build(), since the stream is taken from it directly; an
         * empty list yields an empty values array.
         */
        public CommitsGraphView build() {
            return new CommitsGraphView(
                    changesets.stream().map(CommitsGraphChangesetView::new).collect(Collectors.toList())
            );
        }
    }
}
