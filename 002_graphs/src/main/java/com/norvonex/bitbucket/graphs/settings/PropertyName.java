/*
 * Names of stored properties; each id is the value written to the NAME column.
 */
package com.norvonex.bitbucket.graphs.settings;

public enum PropertyName {
    DISABLE_ACTIVITY_PULL_REQUESTS_CHART(0),
    ;

    private Integer id;

    PropertyName(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
