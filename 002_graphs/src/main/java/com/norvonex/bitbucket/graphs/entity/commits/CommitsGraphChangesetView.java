/*
 * Turns one indexed commit into a serializable node holding its hash and its parent hashes, with
 * CommitsUtil.parents converting the stored parent-hash value into the list.
 */
package com.norvonex.bitbucket.graphs.entity.commits;

import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.util.CommitsUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class CommitsGraphChangesetView {
    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "parents")
    private List<String> parents;

    public CommitsGraphChangesetView(AoCommit changeset) {
        this.id      = changeset.getHashId();
        this.parents = CommitsUtil.parents(changeset.getParentHashIds());
    }
}
