/*
 * Serializable pair of a change type and the affected path, stored as the path's toString form.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.atlassian.bitbucket.content.ChangeType;
import com.atlassian.bitbucket.content.Path;

import javax.xml.bind.annotation.XmlElement;

public class ModifiedFileView {
    @XmlElement(name = "type")
    private ChangeType type;

    @XmlElement(name = "path")
    private String path;

    public ModifiedFileView(ChangeType type, Path path) {
        this.type = type;
        this.path = path.toString();
    }
}
