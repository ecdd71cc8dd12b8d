// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A person made of a name and an e-mail address; two are equal when both are.
 */
public class SimplePerson implements Person {
    private final String name;
    private final String emailAddress;

    public SimplePerson(@Nonnull String name, @Nullable String emailAddress) {
        this.name = name;
        this.emailAddress = emailAddress;
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimplePerson)) {
            return false;
        }
        SimplePerson that = (SimplePerson) o;
        return Objects.equals(name, that.name) && Objects.equals(emailAddress, that.emailAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, emailAddress);
    }
}
