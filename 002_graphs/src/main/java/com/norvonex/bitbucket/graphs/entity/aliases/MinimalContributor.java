/*
 * Binds a contributor id and its set of alias ids through JAXB field access; with no setters, the
 * fields are filled by the binder through field access.
 */
package com.norvonex.bitbucket.graphs.entity.aliases;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MinimalContributor {
    @XmlElement
    Integer id;
    @XmlElement
    Set<Integer> aliases;

    public Integer getId() {
        return id;
    }

    public Set<Integer> getAliases() {
        return aliases;
    }
}
