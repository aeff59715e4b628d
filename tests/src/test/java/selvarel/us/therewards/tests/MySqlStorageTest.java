/*
 * Runs one server with storage_method switched to mysql against a table that is emptied first,
 * then checks each step's effect on the stored rows. Joins, a set streak, repeated lookups and
 * exports, a transfer, removeall and import are run through AdminCommandsTest's helpers. A second
 * start on the same folder shows the data outlives a restart.
 */
package selvarel.us.therewards.tests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static selvarel.us.therewards.tests.AdminCommandsTest.WAIT;
import static selvarel.us.therewards.tests.AdminCommandsTest.start;
import static selvarel.us.therewards.tests.AdminCommandsTest.steps;
import static selvarel.us.therewards.tests.AdminCommandsTest.stored;

/** The storage path of joins and admin subcommands with config.storage_method: mysql (MariaDB). */
class MySqlStorageTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test?user=root";

    @TempDir
    Path dir;

    @Test
    void storesPlayersOnMySql() throws Exception {
        // Dropping both tables first means earlier runs leave no rows behind.
        try (Connection db = DriverManager.getConnection(URL); Statement drop = db.createStatement()) {
            drop.executeUpdate("DROP TABLE IF EXISTS player_rewards, addon_player_data");
        }
        Path config = Files.createDirectories(dir.resolve("plugins/TheRewards")).resolve("config.yml");
        // The shipped config with only the storage method changed; the plug-in is expected to
        // reach the same database the stored helper queries.
        Files.writeString(config, Files.readString(Path.of("../src/main/resources/config.yml")).replace("storage_method: sqlite", "storage_method: mysql"));
        try (StandInServer server = start(dir)) {
            server.await("Connected to MySQL database correctly.", WAIT);
            steps(server, "join Player1", "[Player1] Your daily streak reward is waiting!",
                    "join Player2", "[Player2] Your daily streak reward is waiting!",
                    "therewards set streak Player1 5", "Set streak of Player1 to 5.");
            stored(URL, "Player2", "\"streak\":1,");
            stored(URL, "Player1", "\"streak\":5,");
            // More lookups of unknown names than the pool has connections
            for (int i = 0; i < 11; i++) {
                steps(server, "therewards info Nobody", "No data found for Nobody.");
            }
            // More exports than the pool has connections, while no addon data was ever saved
            for (int i = 0; i < 11; i++) {
                steps(server, "therewards export backup", "Exported 2 players");
            }
            steps(server, "therewards info Player1 streak", "Streak: current 5",
                    "therewards transfer streak Player1 Player2", "Transferred streak data from Player1 to Player2.");
            stored(URL, "Player2", "\"streak\":5,");
            steps(server, "therewards export backup", "Export backup finished.",
                    "therewards removeall Player2", "Removed the data of Player2.");
            // Player2 is still online, so after removeall its row holds a fresh streak of 1.
            stored(URL, "Player2", "\"streak\":1,");
            steps(server, "therewards import backup", "Import backup finished.");
            stored(URL, "Player2", "\"streak\":5,");
            // Rejoining reloads Player2's record from the database.
            steps(server, "quit Player2", "Player2 left the game", "join Player2", "[Player2] Your daily streak reward is waiting!");
            assertEquals(0, server.stop());
        }
        // A new process on the same folder must still see the imported streak of 5.
        try (StandInServer server = start(dir)) {
            steps(server, "therewards info Player2 streak", "Streak: current 5");
            assertEquals(0, server.stop());
        }
    }
}
