/*
 * Serializable repository slug and name. The constructor is private, so instances come only from
 * the builder, which copies both values from a Bitbucket Repository.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.atlassian.bitbucket.repository.Repository;

import javax.xml.bind.annotation.XmlElement;

public class RepositoryView {
    @XmlElement(name = "slug")
    private String slug;

    @XmlElement(name = "name")
    private String name;

    private RepositoryView(String slug, String name) {
        this.slug = slug;
        this.name = name;
    }

    public static class Builder {
        private Repository repository;

        public Builder() { }

        public Builder repository(Repository repository) {
            this.repository = repository;
            return this;
        }

        /**
         * repository must be set first, since build reads its slug and name straight away.
         */
        public RepositoryView build() {
            return new RepositoryView(
                    repository.getSlug(),
                    repository.getName()
            );
        }
    }
}
