// Stand-in host: the seed's pull requests, kept in memory and written to the host's sta_* tables.
package standin;

final class PullRequests {
    private PullRequests() {
    }

    static void provide(Host host, Model model) {
    }
}
