// Stand-in host: starts the host with a seed file and every plug-in on the class path.
package standin;

import java.io.File;

public class StandInHost {
    public static void main(String[] args) throws Exception {
        Seed seed = Seed.read(new File(args.length > 0 ? args[0] : "stubs/example/seed.json"));
        Host host = new Host(seed).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
