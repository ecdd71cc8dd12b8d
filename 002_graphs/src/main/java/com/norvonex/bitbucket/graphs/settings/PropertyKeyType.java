/*
 * Property scopes; each id is the stored KEY_TYPE value, project 0, repository 1.
 */
package com.norvonex.bitbucket.graphs.settings;

public enum PropertyKeyType {
    PROJECT(0),
    REPOSITORY(1)
    ;

    private Integer id;

    PropertyKeyType(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
