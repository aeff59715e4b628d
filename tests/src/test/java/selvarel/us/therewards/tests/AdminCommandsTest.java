package selvarel.us.therewards.tests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Join and quit and the admin subcommands on SQLite: one test each, in order on one server, as the console,
 * the op Player1 and Player2 run them; then a restart. The players' data starts from an imported
 * backup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminCommandsTest {
    /**
     * Bounds every await and also the polling in stored.
     */
    static final Duration WAIT = Duration.ofSeconds(60);

    /**
     * Static, so JUnit makes one temporary folder for the whole class, and the restart reuses it.
     */
    @TempDir
    static Path dir;
    static Path data;
    static String sqlite;
    static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The folder created is the rewards folder, so taking its parent makes data the plugin's
        // own folder.
        data = Files.createDirectories(dir.resolve("plugins/TheRewards/rewards")).getParent();
        // The same file is read over JDBC by stored, outside the server process.
        sqlite = "jdbc:sqlite:" + data.resolve("test.db");
        Files.writeString(data.resolve("rewards/daily.yml"), reward("daily"));
        long now = System.currentTimeMillis();
        // The countdown is one hour ahead (now plus 3,600,000 ms). onTime true and timesClaimed 3
        // are what info daily reports later.
        String daily = "\"daily\":{\"rewardName\":\"daily\",\"countdown\":" + (now + 3_600_000) + ",\"onTime\":true,\"timesClaimed\":3}";
        // Player1 is stored under another name.
        Files.writeString(data.resolve("seed_players.json"), "{" + seed("Player1", "OldName", daily, "10,30")
                + "," + seed("Player2", "Player2", daily, "10") + "}");
        // Files are written before the start so the server finds them at startup.
        server = start(dir);
        // Blocks until the startup-finished line, so the first command is not sent early.
        server.await("Done (", WAIT);
    }

    @AfterAll
    static void closeServer() {
        server.close();
    }

    @Test
    @Order(3)
    void joinAndQuit() throws Exception {
        // Import seed reads seed_players.json. Info by OldName works only before Player1 joins;
        // the row is found under Player1 afterwards.
        steps(server, "therewards import seed player", "Imported 2 players.",
                "therewards info OldName streak", "Streak: current 4, best 6",
                "op Player1", "Made Player1",
                "join Player1", "[Player1] Your streak of 4 day(s) was kept.",
                "join Player2", "[Player2] You lost your streak of 4 day(s)!",
                "join Player3", "[Player3] You have 1 reward(s) ready to claim!",
                // before the reminder's delayed sound
                "quit Player3", "Player3 left the game");
        // Player1's row is now found by the name Player1, so the join updated the stored name.
        stored(sqlite, "Player1", "\"streak\":4,\"streakHigh\":6");
        // Player2's streak fell to 1 while the best of 6 stayed.
        stored(sqlite, "Player2", "\"streakData\":{\"claim\":0,\"streak\":1,\"streakHigh\":6}");
        // Player3 had no row before joining; the join creates one with defaults.
        stored(sqlite, "Player3", "\"rewardsData\":{},\"streakData\":{\"claim\":0,\"streak\":1,\"streakHigh\":1}");
    }

    @Test
    @Order(9)
    void help() {
        // Page 2 of 2 is the last page, so only a previous-page link follows it.
        steps(server, "as Player1 /therewards help 2", "[Player1] ======= Help Page 2 / 2 =======");
        server.await("[Player1] << Previous", WAIT);
        // Page 0 and a non-numeric page both fall back to the usage line.
        steps(server, "as Player1 /therewards help 0", "[Player1] Usage: /therewards help [page]",
                "as Player1 /therewards help x", "[Player1] Usage: /therewards help [page]");
    }

    @Test
    @Order(10)
    void info() {
        // Info all includes the daily line. weekly is unknown until the reload test writes
        // weekly.yml.
        steps(server, "therewards info Player1 streak", "Streak: current 4, best 6",
                "therewards info Player1 playtime", "Playtime: goals claimed [10, 30]",
                "therewards info Player1 daily", "one-time claimed true, times claimed 3",
                "therewards info Player1 all", "one-time claimed true, times claimed 3",
                "therewards info Player1 weekly", "The player has no data for the reward weekly.",
                "therewards info Nobody", "No data found for Nobody.");
    }

    @Test
    @Order(11)
    void set() throws Exception {
        // After each set, the row is rechecked because the save may land after the reply.
        steps(server, "therewards set streak Player1 5", "Set streak of Player1 to 5.");
        stored(sqlite, "Player1", "\"streak\":5,");
        steps(server, "therewards set streakhigh Player1 9", "Set streakhigh of Player1 to 9.");
        stored(sqlite, "Player1", "\"streak\":5,\"streakHigh\":9");
        // 10 and 30 are claimed, so the next goal is 60 minutes
        steps(server, "therewards set playtime Player1 45", "Set the playtime of Player1 to 45 minutes.",
                "papi parse Player1 %therewards_player_playtime_remaining_minutes%", "INFO]: 15",
                "therewards set foo Player1 1", "Unknown type foo.",
                "therewards set streak Player1 x", "The value must be a whole number.");
    }

    @Test
    @Order(12)
    void transfer() throws Exception {
        // After this, Player3 carries Player1's former data and Player1 is back to defaults:
        // streak 1, best 1, nothing claimed.
        steps(server, "therewards transfer all Player1 Player3", "Transferred all data from Player1 to Player3.");
        stored(sqlite, "Player3", "\"daily\"", "\"streak\":5,\"streakHigh\":9", "\"claimed\":[10,30]");
        stored(sqlite, "Player1", "\"rewardsData\":{},\"streakData\":{\"claim\":0,\"streak\":1,\"streakHigh\":1},\"playTimeData\":{\"claimed\":[]");
        // the same player on both sides keeps their data
        steps(server, "therewards transfer all Player3 Player3", "Usage: /therewards transfer",
                "therewards info Player3 streak", "Streak: current 5, best 9",
                "therewards transfer all Player1 Nobody", "No data found for Nobody.");
    }

    @Test
    @Order(13)
    void reset() throws Exception {
        // ONTIME clears only onTime; timesClaimed stays 3.
        steps(server, "therewards reset rewards Player3 ONTIME daily", "Reset ONTIME of Player3.");
        stored(sqlite, "Player3", "\"onTime\":false,\"timesClaimed\":3");
        // HighStreak sets the best to 1 while the current streak of 5 stays, so the best can fall
        // below the current.
        steps(server, "therewards reset streak Player3 HighStreak", "Reset HighStreak of Player3.");
        stored(sqlite, "Player3", "\"onTime\":false", "\"streak\":5,\"streakHigh\":1");
        // Player1 has no daily data since the transfer, so the reset finds nothing.
        steps(server, "therewards reset streak Player3 foo", "Use countdown, currentStreak or HighStreak.",
                "therewards reset rewards Player1 countdown daily", "No data found for that player.");
    }

    @Test
    @Order(14)
    void remove() throws Exception {
        // Each remove clears one part and keeps the others, checked after every step.
        steps(server, "therewards remove rewards Player2 all", "Removed the data of Player2.");
        stored(sqlite, "Player2", "\"rewardsData\":{},\"streakData\":{\"claim\":0,\"streak\":1,\"streakHigh\":6},\"playTimeData\":{\"claimed\":[10]");
        steps(server, "therewards remove streak Player2", "Removed the streak data of Player2.");
        stored(sqlite, "Player2", "\"streakHigh\":1", "\"claimed\":[10]");
        steps(server, "therewards remove playtime Player2", "Removed the playtime data of Player2.");
        stored(sqlite, "Player2", "\"streakHigh\":1", "\"claimed\":[]");
        steps(server, "therewards remove rewards Player3 daily", "Removed the reward data daily of Player3.");
        stored(sqlite, "Player3", "\"rewardsData\":{}", "\"streak\":5");
        // weekly has no reward file yet, so it is refused as unknown.
        steps(server, "therewards remove rewards Player3 weekly", "The reward weekly does not exist.");
    }

    @Test
    @Order(15)
    void exportRemoveAllImport() throws Exception {
        // More exports than the pool has connections, while no addon data was ever saved
        for (int i = 0; i < 11; i++) {
            // Each export must answer with the row count, three players, for all eleven runs.
            steps(server, "therewards export backup", "Exported 3 players");
        }
        // The export argument names both files, the players file and the addons file.
        assertTrue(Files.isRegularFile(data.resolve("backup_players.json")) && Files.isRegularFile(data.resolve("backup_addons.json")));
        // The row stays but holds defaults, which is what the import must undo.
        steps(server, "therewards removeall Player3", "Removed the data of Player3.");
        stored(sqlite, "Player3", "\"streak\":1,\"streakHigh\":1", "\"claimed\":[]");
        // The backup holds Player3 as it was before removeall, so the row returns to streak 5,
        // best 1 and claims 10 and 30.
        steps(server, "therewards import backup", "Import backup finished.",
                "therewards import missing", "The file missing_players.json does not exist.");
        stored(sqlite, "Player3", "\"streak\":5,\"streakHigh\":1", "\"claimed\":[10,30]");
    }

    @Test
    @Order(16)
    void forceClaim() {
        // Player3 left in joinAndQuit, so only Player1 can be forced to claim a streak day.
        steps(server, "therewards forceclaim streak Player1 2", "[Player1] You claimed the reward of day 2!",
                "therewards forceclaim streak Player1 99", "That streak day does not exist or has no actions.",
                "therewards forceclaim streak Player3 2", "That player is not online.",
                "therewards forceclaim reward Player1 daily", "Claimed daily for Player1.");
        // The line comes from the reward's action written by reward("daily").
        server.await("[Player1] daily claimed", WAIT);
    }

    @Test
    @Order(17)
    void permissionsSendersAndTabCompletion() {
        for (String line : List.of("help", "info Player1", "set streak Player1 1", "reload", "remove streak Player1", "removeall Player1",
                "reset streak Player1 countdown", "transfer all Player1 Player3", "export b", "forceclaim streak Player1 1")) {
            // Player2 was never opped, so each subcommand, help included, is refused.
            steps(server, "as Player2 /therewards " + line, "[Player2] You do not have permission to do that.");
        }
        // A bare command from the console gets the console hint.
        steps(server, "therewards", "You can only use /therewards reload or help from console.");
        // Each pair is the tab request and the expected suggestions joined by ", ". A player
        // without permission gets an empty list.
        for (String[] tab : new String[][] {{"Player2 /therewards ", ""}, {"Player1 /therewards reset ", "rewards, streak"},
                {"Player1 /therewards remove rewards Player1 ", "all, daily"}, {"Player1 /therewards info Player1 s", "streak"}}) {
            server.send("tab " + tab[0]);
            assertEquals("[tab] " + tab[1], server.await("[tab] ", WAIT));
        }
    }

    @Test
    @Order(18)
    void reload() throws Exception {
        // The reload reply is changed so the next reply proves messages.yml was read again.
        replace(data.resolve("messages.yml"), "TheRewards reloaded.", "Files reloaded.");
        // a streak day 8 without actions
        replace(data.resolve("layouts.yml"), "(?m)^( *)- day: 7$", "$1- day: 8\n$1  rewards:\n$1    name: Eight\n$1- day: 7");
        steps(server, "therewards reload files", "Files reloaded.");
        // weekly.yml is written after the files reload, so only the rewards reload can make weekly
        // known, as the tab check shows.
        Files.writeString(data.resolve("rewards/weekly.yml"), reward("weekly"));
        steps(server, "therewards reload rewards", "No actions defined for day 8",
                "therewards forceclaim streak Player1 8", "That streak day does not exist or has no actions.");
        server.send("tab Player1 /therewards forceclaim reward Player1 w");
        assertEquals("[tab] weekly", server.await("[tab] ", WAIT));
        // The daychecker reload must log the newly set zone.
        replace(data.resolve("config.yml"), "timezone: ''", "timezone: Europe/Madrid");
        steps(server, "therewards reload daychecker", "Zona horaria configurada: Europe/Madrid");
        // After the commands reload, /therewards is unknown and tr2 is used from here on, across
        // the restart too.
        replace(data.resolve("config.yml"), "name: therewards", "name: tr2");
        steps(server, "therewards reload commands", "Registering main command: tr2",
                "therewards help", "Unknown command.",
                "tr2 reload nonsense", "Subcomando no reconocido",
                "tr2 reload", "Files reloaded.");
    }

    @Test
    @Order(19)
    void dataStaysAfterRestart() throws Exception {
        // Exit code 0, with the pool shutdown line, shows a normal stop.
        assertEquals(0, server.stop());
        List<String> output = server.output();
        assertTrue(output.stream().anyMatch(line -> line.contains("HikariPool-1 - Shutdown completed.")));
        // Player3 quit before the reminder's delayed sound, so no sound line may appear for
        // Player3.
        assertFalse(output.stream().anyMatch(line -> line.startsWith("[Player3] sound:")), "a pending action ran after quit");
        server = start(dir);
        // After the restart, Player3 keeps the imported 5 and 1, and Player2 the 1 and 1 left by
        // remove streak.
        steps(server, "tr2 info Player3 streak", "Streak: current 5, best 1",
                "tr2 info Player2 streak", "Streak: current 1, best 1");
    }

    /** The server in dir, with the packaged jar (again) in its plugins folder. */
    static StandInServer start(Path dir) throws IOException {
        Files.deleteIfExists(dir.resolve("plugins/TheRewards.jar"));
        // The release URL points at the loopback address, so the update check makes no outside
        // request.
        return StandInServer.start(dir, "-Dtherewards.release.url=http://127.0.0.1:1/");
    }

    /** Sends each line and awaits the text given after it: line, text, line, text... */
    static void steps(StandInServer server, String... lineAndText) {
        // Pairs are taken two at a time, so the arguments must alternate command and awaited text
        // and come in even number.
        for (int i = 0; i < lineAndText.length; i += 2) {
            server.send(lineAndText[i]);
            server.await(lineAndText[i + 1], WAIT);
        }
    }

    /** Waits until the data of the player's row (by its name column) holds every part. */
    static void stored(String url, String name, String... parts) throws Exception {
        String stored = null;
        // Polls every 100 ms until WAIT runs out, opening a new connection each round so it sees
        // what the server has committed.
        for (long end = System.nanoTime() + WAIT.toNanos(); System.nanoTime() < end; Thread.sleep(100)) {
            try (Connection db = DriverManager.getConnection(url);
                 PreparedStatement query = db.prepareStatement("SELECT data FROM player_rewards WHERE name = ?")) {
                query.setString(1, name);
                try (ResultSet row = query.executeQuery()) {
                    // No row yet gives null, and polling goes on.
                    stored = row.next() ? row.getString(1) : null;
                }
            } catch (SQLException e) {
                // The error text stands in for the data, so the failure message shows why the read
                // failed.
                stored = e.toString();
            }
            // Plain substring checks on the raw JSON, so each part must match the stored key order
            // and spacing exactly, as in "\"streak\":5,".
            if (stored != null && Stream.of(parts).allMatch(stored::contains)) {
                return;
            }
        }
        fail(name + " holds " + stored + ", not " + List.of(parts));
    }

    static String reward(String name) {
        // Countdown 60, no permission, slot 13 on page 1, and one action that prints "<name>
        // claimed".
        return "name: " + name + "\ncountdown: 60\nrequire_permission:\n  enabled: false\nslot: '13'\npage: 1\n"
                + "actionsOnClaim:\n  - '[minimessage] " + name + " claimed'\n";
    }

    /** A player's entry of an exported players file: streak 4, best 6, last claimed ten days ago. */
    static String seed(String player, String name, String rewards, String claimed) {
        // Keys use the name-based UUID of "OfflinePlayer:" plus the player name, which
        // offline-mode servers give that player, while the stored name can differ, as OldName
        // does.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
        return "\"" + uuid + "\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\",\"rewardsData\":{" + rewards
                + "},\"streakData\":{\"claim\":" + (System.currentTimeMillis() - 864_000_000L) + ",\"streak\":4,\"streakHigh\":6},\"playTimeData\":{\"claimed\":[" + claimed + "]}}";
    }

    static void replace(Path file, String regex, String by) throws IOException {
        // Only the first match is replaced, and a pattern that matches nothing leaves the file
        // unchanged without any error.
        Files.writeString(file, Files.readString(file).replaceFirst(regex, by));
    }
}
