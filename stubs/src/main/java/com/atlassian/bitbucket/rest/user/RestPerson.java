// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.user;

import com.atlassian.bitbucket.rest.RestMapEntity;
import com.atlassian.bitbucket.user.Person;

/**
 * A person as REST answers show one: "name" and "emailAddress".
 */
public class RestPerson extends RestMapEntity {

    public RestPerson() {
    }

    public RestPerson(Person person) {
        put("name", person.getName());
        putIfNotNull("emailAddress", person.getEmailAddress());
    }
}
