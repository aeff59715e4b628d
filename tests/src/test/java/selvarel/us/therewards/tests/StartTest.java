package selvarel.us.therewards.tests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.ReleaseStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The first start on an empty server folder, the commands, and a clean stop. */
class StartTest {
    private static final Duration WAIT = Duration.ofSeconds(60);

    @TempDir
    Path dir;

    @Test
    void startsOnAnEmptyFolderAndStops() throws Exception {
        // The release stand-in answers with the plug-in's own version, so no update is reported.
        HttpServer release = ReleaseStandIn.start(0, "1.0.0", "");
        try (StandInServer server = StandInServer.start(dir, "-Dtherewards.release.url=http://127.0.0.1:" + release.getAddress().getPort() + "/")) {
            // These awaits consume lines in order, so the messages must print in this sequence;
            // "Done (" comes after the plug-in's enable.
            server.await("Loaded library net.kyori:adventure-api:4.24.0", WAIT);
            server.await("[TheRewards] Dependencies loaded correctly", WAIT);
            server.await("[TheRewards] Done and enabled", WAIT);
            server.await("Done (", WAIT);

            Path data = dir.resolve("plugins/TheRewards");
            for (String file : List.of("config.yml", "messages.yml", "layouts.yml", "rewards/reward-example.yml")) {
                assertTrue(Files.isRegularFile(data.resolve(file)), file);
            }
            try (var libraries = Files.list(data.resolve("libraries"))) {
                assertTrue(libraries.anyMatch(jar -> jar.toString().contains("adventure-api-4.24.0-relocated")));
            }
            // The database file is the value of the database key plus ".db".
            assertTrue(Files.isRegularFile(data.resolve(value(data.resolve("config.yml"), "database") + ".db")));

            server.send("therewards help");
            // The & colour codes are removed and {cmd} replaced, to match the help text as
            // printed.
            String help = value(data.resolve("messages.yml"), "HELP_CONSOLE").replaceAll("&[0-9a-fk-or]", "");
            server.await(help.replace("{cmd}", "therewards"), WAIT);

            server.send("join Player1");
            // The join is handled once its data is loaded: the streak reminder is the first line sent to the player.
            server.await(Pattern.compile("^\\[Player1] "), WAIT);
            server.send("op Player1");
            server.send("as Player1 /therewards help");
            server.await(Pattern.compile("^\\[Player1] .*Help Page 1\\b"), WAIT);
            server.send("tab Player1 /");
            String commands = server.await("[tab] ", WAIT);
            // substring(6) drops the "[tab] " prefix; the rest is a ", "-separated list.
            assertTrue(List.of(commands.substring(6).split(", ")).containsAll(List.of("/therewards", "/rewards", "/streak", "/playtime")), commands);

            assertEquals(0, server.stop());
            // Possible after stop() because the reader is joined and every line kept.
            server.await("[TheRewards] Disabling TheRewards", WAIT);
            String log = String.join("\n", server.output());
            // No SEVERE line, no stack-trace line and no update notice are allowed in the whole
            // log.
            assertTrue(!log.contains(" SEVERE]: ") && !log.contains("\n\tat ") && !log.contains("An update"), log);
        } finally {
            // Stops the release server even when the test fails.
            release.stop(0);
        }
    }

    /** The quoted or plain value of the first {@code key: value} line of a YAML file. */
    static String value(Path yaml, String key) throws Exception {
        // The key is put into the regex as given. An indented "key: 'a b'" gives "a b"; only the
        // first matching line counts.
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + ": *'?(.*?)'?\\s*$").matcher(Files.readString(yaml));
        assertTrue(matcher.find(), key + " in " + yaml);
        return matcher.group(1);
    }
}
