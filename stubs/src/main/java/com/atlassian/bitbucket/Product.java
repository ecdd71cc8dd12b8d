// Stand-in for the host's API.
package com.atlassian.bitbucket;

public final class Product {

    public static final String NAME = "Stand-in host";

    private Product() {
    }
}
