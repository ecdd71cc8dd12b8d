// Stand-in host: its own REST API under /rest/api/1.0, with which a user changes repositories and pull requests.
package standin;

final class HostApi {
    private HostApi() {
    }

    static void mount(Host host) {
    }
}
