// Stand-in host: its own REST API under /rest/api/1.0, with which a user changes repositories and pull requests.
package standin;

import org.glassfish.jersey.server.ResourceConfig;

final class HostApi {
    private HostApi() {
    }

    static void mount(Host host) {
        ResourceConfig config = Rest.config(host);
        config.registerInstances(new RepositoryApi(host), new PullRequestApi(host));
        host.mountRest(config, "/rest/api/1.0");
    }
}
