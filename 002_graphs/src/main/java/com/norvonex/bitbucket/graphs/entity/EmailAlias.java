/*
 * Carries one alias email for serialisation. The automatically flag is true when the link comes
 * only from a matching email, not from a stored alias row.
 */
package com.norvonex.bitbucket.graphs.entity;

import javax.xml.bind.annotation.XmlElement;

public class EmailAlias {
    @XmlElement(name = "email")
    private String email;

    @XmlElement(name = "automatically")
    private Boolean automatically;

    public EmailAlias(String email, Boolean automatically) {
        this.email = email;
        this.automatically = automatically;
    }
}
