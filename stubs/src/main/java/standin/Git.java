// Stand-in host: runs git in a repository on disk.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Git {
    private Git() {
    }

    /** The git-backed services: refs, commits, changes, blame and commands. */
    static void provide(Host host, Model model) {
    }

    static void stop(Host host) {
    }

    public static Process start(File dir, List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(arguments);
        try {
            return new ProcessBuilder(command).directory(dir).redirectErrorStream(false).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The standard output of `git arguments`; a failing command throws with its error output. */
    public static String run(File dir, String... arguments) {
        Process process = start(dir, Arrays.asList(arguments));
        try {
            process.getOutputStream().close();
            String out = read(process.getInputStream());
            String err = read(process.getErrorStream());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("git " + String.join(" ", arguments) + ": " + err);
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
