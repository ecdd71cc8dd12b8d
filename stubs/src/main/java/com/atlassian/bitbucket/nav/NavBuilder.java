// Stand-in for the host's API.
package com.atlassian.bitbucket.nav;

import com.atlassian.bitbucket.user.ApplicationUser;

import javax.annotation.Nonnull;

/**
 * Builds links to the host's pages.
 */
public interface NavBuilder {

    /**
     * The configured base URL, without a trailing slash.
     */
    @Nonnull
    String buildBaseUrl();

    /**
     * The login page.
     */
    @Nonnull
    Login login();

    /**
     * Links under /plugins/servlet.
     */
    @Nonnull
    PluginServlets pluginServlets();

    /**
     * A user's profile page.
     */
    @Nonnull
    Profile user(@Nonnull ApplicationUser user);

    interface Builder<B extends Builder<B>> {

        /**
         * Adds a query parameter.
         */
        @Nonnull
        B withParam(@Nonnull String name, String value);

        /**
         * The absolute URL.
         */
        @Nonnull
        String buildAbsolute();

        /**
         * The path with the context path in front.
         */
        @Nonnull
        String buildRelative();

        /**
         * The path without the context path.
         */
        @Nonnull
        String buildRelNoContext();
    }

    interface Login extends Builder<Login> {
    }

    interface PluginServlets extends Builder<PluginServlets> {

        /**
         * Appends the components as path segments, each URL-encoded.
         */
        @Nonnull
        PluginServlets path(@Nonnull String... components);
    }

    interface Profile extends Builder<Profile> {
    }
}
