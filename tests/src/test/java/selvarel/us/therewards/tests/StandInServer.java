package selvarel.us.therewards.tests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server with plugin/target/TheRewards.jar, run as its own process in a folder:
 * console lines go to its stdin, and its stdout (with stderr) is kept line by line.
 */
final class StandInServer implements AutoCloseable {
    private final Process process;
    private final PrintWriter in;
    /**
     * Guarded by its own monitor: the reader thread appends, and await waits on it for new lines.
     */
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;
    /**
     * Index of the first line no await has searched yet. Only await moves it, always forward, so
     * each awaited line is consumed and the awaits of one test must follow the print order.
     */
    private int next;

    private StandInServer(Process process) {
        this.process = process;
        // Autoflush sends each console line to the process at once.
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Reads stdout without pause, so the process never stalls on a full pipe and each line
        // wakes any await.
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon, so a server that never ends does not keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Copies the plug-in jar into dir/plugins and starts the server in dir, with the given JVM options. */
    static StandInServer start(Path dir, String... options) throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        // Files.copy without options throws if the jar is already there, so this start needs a
        // folder without plugins/TheRewards.jar. The "../" paths are resolved in the test JVM's
        // working directory.
        Files.copy(Path.of("../plugin/target/TheRewards.jar"), dir.resolve("plugins/TheRewards.jar"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Made absolute because the server process runs in dir.
        String jar = Path.of("../stubs/server/target/standin-server-all.jar").toAbsolutePath().toString();
        // The plug-in's library loader reads the local Maven repository that this build uses (set by surefire).
        String repo = "-Dmaven.repo.local=" + System.getProperty("maven.repo.local");
        // JVM options must come before -jar; anything after the jar would go to the server as
        // arguments.
        List<String> command = new ArrayList<>(List.of(java, repo));
        command.addAll(List.of(options));
        command.addAll(List.of("-jar", jar));
        // stderr is merged, so stack traces and warnings are in the kept lines too.
        return new StandInServer(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start());
    }

    void send(String line) {
        in.println(line);
    }

    /** The first line after the last one awaited that contains the text. */
    String await(String text, Duration timeout) {
        return await(Pattern.compile(Pattern.quote(text)), timeout);
    }

    /** The first line after the last one awaited in which the pattern is found. */
    String await(Pattern pattern, Duration timeout) {
        // The deadline is fixed once, so wakeups for lines that do not match do not extend the
        // wait.
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (lines) {
            while (true) {
                for (; next < lines.size(); next++) {
                    String line = lines.get(next);
                    if (pattern.matcher(line).find()) {
                        // Moves past the returned line so the next await starts after it.
                        next++;
                        return line;
                    }
                }
                long left = end - System.nanoTime();
                if (left <= 0) {
                    // fail throws, which ends the loop; the message shows up to the last 40 lines.
                    fail("No line with '" + pattern + "' within " + timeout + "; the last lines:\n"
                            + String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size())));
                }
                try {
                    // The wait releases the monitor, so the reader can add lines meanwhile.
                    TimeUnit.NANOSECONDS.timedWait(lines, left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Every line printed so far. */
    List<String> output() {
        synchronized (lines) {
            // A copy, so callers can index it without holding the lock.
            return new ArrayList<>(lines);
        }
    }

    /** Sends stop and waits for the process to exit; its exit code. */
    int stop() throws InterruptedException {
        send("stop");
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            fail("The server did not stop; the last lines:\n" + String.join("\n", output()));
        }
        // Joining the reader keeps the last printed lines in output() and open to await after
        // stop.
        reader.join(10_000);
        return process.exitValue();
    }

    @Override
    public void close() {
        // Forced, because a server may still be running when a test fails before stop().
        process.destroyForcibly();
    }
}
