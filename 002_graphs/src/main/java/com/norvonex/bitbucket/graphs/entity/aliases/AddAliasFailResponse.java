package com.norvonex.bitbucket.graphs.entity.aliases;

import javax.xml.bind.annotation.XmlElement;

/**
 * REST answer when an e-mail cannot be added as an alias because it already belongs to someone:
 * either a user, named with a link to their profile, or only the e-mail of the contributor that
 * holds it. Fields that are not set stay null.
 */
public class AddAliasFailResponse {
    @XmlElement(name = "displayName")
    private String displayName;

    @XmlElement(name = "link")
    private String link;

    @XmlElement(name = "email")
    private String email;

    public AddAliasFailResponse(String displayName, String link) {
        this.displayName = displayName;
        this.link = link;
    }

    public AddAliasFailResponse(String email) {
        this.email = email;
    }
}
