/*
 * Serializable project key and name, built directly or through the builder from a Bitbucket
 * Project.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import com.atlassian.bitbucket.project.Project;

import javax.xml.bind.annotation.XmlElement;

public class ProjectView {
    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "name")
    private String name;

    public ProjectView(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public static class Builder {
        private Project project;

        public Builder() { }

        public Builder project(Project project) {
            this.project = project;
            return this;
        }

        /**
         * project must be set first, since build reads its key and name at once.
         */
        public ProjectView build() {
            return new ProjectView(
                    project.getKey(),
                    project.getName()
            );
        }
    }
}
