// Stand-in host: builds the host's URLs (login, plug-in servlets, user profiles).
package standin;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Nav implements NavBuilder {
    private final Host host;

    Nav(Host host) {
        this.host = host;
    }

    /** The host serves at the root of its context. */
    @Override
    public String buildBaseUrl() {
        // Always plain http on localhost at the host's port, unlike Bitbucket, which builds from
        // its configured base URL.
        return "http://localhost:" + host.port();
    }

    @Override
    public Login login() {
        return new LoginUrl();
    }

    @Override
    public PluginServlets pluginServlets() {
        return new ServletsUrl();
    }

    @Override
    public Profile user(ApplicationUser user) {
        return new ProfileUrl(user);
    }

    private class LoginUrl extends Url<Login> implements Login {
        LoginUrl() {
            super("/login");
        }
    }

    private class ProfileUrl extends Url<Profile> implements Profile {
        ProfileUrl(ApplicationUser user) {
            super("/users/" + user.getSlug());
        }
    }

    private class ServletsUrl extends Url<PluginServlets> implements PluginServlets {
        ServletsUrl() {
            super("/plugins/servlet");
        }

        @Override
        public PluginServlets path(String... components) {
            for (String component : components) {
                path.append('/').append(encode(component).replace("+", "%20"));
            }
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    private abstract class Url<B extends Builder<B>> implements Builder<B> {
        final StringBuilder path;
        private final List<String> params = new ArrayList<>();

        Url(String path) {
            this.path = new StringBuilder(path);
        }

        @Override
        public B withParam(String name, String value) {
            params.add(encode(name) + "=" + encode(value == null ? "" : value));
            return (B) this;
        }

        @Override
        public String buildAbsolute() {
            return buildBaseUrl() + buildRelNoContext();
        }

        @Override
        public String buildRelative() {
            return buildRelNoContext();
        }

        @Override
        public String buildRelNoContext() {
            return path + (params.isEmpty() ? "" : "?" + String.join("&", params));
        }

        String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
