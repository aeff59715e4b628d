/*
 * Keeps each player's reward data, and extra per-player data for addons, in a local SQLite file
 * reached through a Hikari connection pool. connect must run first: it builds the pool and creates
 * the player_rewards table, and every other method borrows pooled connections through
 * openConnection. A player row stores the whole PlayerRewardData object as Gson JSON under its
 * uuid. Objects that are loaded or created are also put into the inherited players map, and
 * savePlayerData reads from that map when it writes back. Most of the methods that return a future
 * run on plugin.getExecutor() and complete with null, false or an empty map on an error rather
 * than failing.
 */
package selvarel.us.therewards.database;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Nullable;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.libs.hikari.HikariConfig;
import selvarel.us.therewards.libs.hikari.HikariDataSource;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.storage.DataStorage;

public class SQLiteStorage extends DataStorage {

    /**
     * Captured once when this object is built, so TheRewards.getInstance() must already return the
     * plugin at that point.
     */
    private final TheRewards plugin = TheRewards.getInstance();

    /**
     * Stays null until connect builds the pool; openConnection and disconnect both dereference it.
     */
    private HikariDataSource dataSource;

    @Override
    public void connect() {
        try {
            HikariConfig config = new HikariConfig();
            // The database name comes from the config and gets ".db" added, placed inside the
            // plugin's data folder; a value of "rewards" gives rewards.db there.
            File dbFile = new File(plugin.getDataFolder(), plugin.getConf().getString("config.data.database") + ".db");

            if (!dbFile.exists()) {
                // An IOException here, for example when the data folder does not exist yet, is
                // handled by the outer catch, which logs the connect failure.
                dbFile.createNewFile();
            }

            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getPath());

            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // Building the pool can throw; it then reaches the outer catch, and dataSource stays
            // null.
            dataSource = new HikariDataSource(config);

            try {
                Connection sqliteConnection = this.openConnection();
                try (Statement statement = sqliteConnection.createStatement()) {
                    // The data column holds the Gson JSON of PlayerRewardData, and uuid is the
                    // primary key, so each player has at most one row.
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_rewards (uuid VARCHAR(36) PRIMARY KEY," + "name VARCHAR(36)," + "data TEXT)");
                } catch (Exception e) {
                    // A failed CREATE TABLE closes the connection and returns through the catch below.
                    this.closeResources(sqliteConnection, null, null);
                    throw e;
                }
                this.closeResources(sqliteConnection, null, null);

            } catch (Exception ex) {
                ex.printStackTrace();
                plugin.getLogger().warning("Error on connect to SQLite database.");
                // Returning here skips the success message, but dataSource stays assigned, so
                // later calls still borrow from this pool.
                return;
            }

            plugin.getLogger().info("Connected to SQLite database correctly.");
        } catch (Exception ex) {
            ex.printStackTrace();
            plugin.getLogger().warning("Error on connect to SQLite database.");
        }
    }

    @Override
    public void disconnect() {
        // Requires that connect built the pool; closing the pool ends every pooled connection, so
        // later openConnection calls fail.
        dataSource.close();
    }

    @Override
    public CompletableFuture<PlayerRewardData> getPlayerData(String name) {
        CompletableFuture<PlayerRewardData> playerDataFuture = new CompletableFuture<>();

        // Looks the player up by the name column rather than by uuid, and neither creates a row
        // nor touches the players map.
        plugin.getExecutor().execute(() -> {
            try {
                Connection connection = this.openConnection();
                String playerData = this.queryPlayerData(connection, "name", name);
                if (playerData != null) {
                    // On this branch queryPlayerData has already closed the connection; if several
                    // rows share the name, the first row the query returns is used.
                    playerDataFuture.complete(Utils.getGson().fromJson(playerData, PlayerRewardData.class));
                } else {
                    // queryPlayerData only closes the connection when a row was found
                    this.closeResources(connection, null, null);
                    playerDataFuture.complete(null);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // A failure and a missing player both complete with null, so callers cannot tell
                // them apart.
                playerDataFuture.complete(null);
            }
        });
        return playerDataFuture;
    }

    @Override
    public CompletableFuture<PlayerRewardData> loadPlayer(UUID uuid, String name) {
        CompletableFuture<PlayerRewardData> playerDataFuture = new CompletableFuture<>();

        plugin.getExecutor().execute(() -> {
            try {
                // findPlayer creates and stores a new row when none exists, so the future is null
                // only when an error occurred.
                playerDataFuture.complete(this.findPlayer(uuid, name));
            } catch (Exception exception) {
                exception.printStackTrace();
                playerDataFuture.complete(null);
            }
        });
        return playerDataFuture;
    }

    @Override
    public CompletableFuture<Boolean> exists(UUID uuid, String name) {
        CompletableFuture<Boolean> existsFuture = new CompletableFuture<>();
        plugin.getExecutor().execute(() -> {
            try {
                Connection connection = this.openConnection();
                // Same lookup-or-create steps as findPlayer, but the future reports what happened:
                // true when the row was just created, false when it already existed, and null on
                // an error.
                String playerData = this.queryPlayerData(connection, "uuid", uuid.toString());
                boolean created;
                PlayerRewardData playerRewardData;
                if (playerData != null) {
                    created = false;
                    playerRewardData = Utils.getGson().fromJson(playerData, PlayerRewardData.class);
                } else {
                    created = true;
                    playerRewardData = new PlayerRewardData(uuid, name);
                    String jsonPlayerData = Utils.getGson().toJson(playerRewardData, PlayerRewardData.class);
                    // The connection is still open because queryPlayerData found no row;
                    // insertPlayer closes it.
                    this.insertPlayer(connection, uuid.toString(), name, jsonPlayerData);
                }
                // Cached in both branches so that savePlayerData can later write this object back.
                players.put(uuid, playerRewardData);
                existsFuture.complete(created);
            } catch (Exception exception) {
                exception.printStackTrace();
                existsFuture.complete(null);
            }
        });
        return existsFuture;
    }

    @Override
    public PlayerRewardData findPlayer(UUID uuid, String name) {
        // Runs on the caller's thread; SQL errors from these helpers escape unchecked through
        // @SneakyThrows instead of being caught here.
        Connection connection = this.openConnection();
        String playerData = this.queryPlayerData(connection, "uuid", uuid.toString());
        PlayerRewardData playerRewardData;
        // On this branch queryPlayerData has closed the connection; on the else branch
        // insertPlayer closes it.
        if (playerData != null) {
            playerRewardData = Utils.getGson().fromJson(playerData, PlayerRewardData.class);
        } else {
            playerRewardData = new PlayerRewardData(uuid, name);
            String jsonPlayerData = Utils.getGson().toJson(playerRewardData, PlayerRewardData.class);
            this.insertPlayer(connection, uuid.toString(), name, jsonPlayerData);
        }
        players.put(uuid, playerRewardData);
        return playerRewardData;
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            PlayerRewardData playerRewardData = players.get(uuid);
            // Only players held in the players map are saved; for any other uuid the future
            // completes normally and nothing is written.
            if (playerRewardData == null) {
                return;
            }

            try {
                // This is an UPDATE only, so if no row has this uuid, no row changes.
                // updatePlayerData closes the connection and prints its own errors.
                this.updatePlayerData(this.openConnection(), uuid.toString(), Utils.getGson().toJson(playerRewardData, PlayerRewardData.class));
                players.put(uuid, playerRewardData);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Map<String, PlayerRewardData>> loadAll(){
        return CompletableFuture.supplyAsync(()->{
            Map<String, PlayerRewardData> playersData = new HashMap<>();

            try (Connection connection = this.openConnection()) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT uuid, name, data FROM player_rewards")) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // The name column is not read; saveAll later takes the name from the
                        // object through getName().
                        while (resultSet.next()) {
                            String uuid = resultSet.getString("uuid");
                            String data = resultSet.getString("data");
                            PlayerRewardData playerData = Utils.getGson().fromJson(data, PlayerRewardData.class);
                            playersData.put(uuid, playerData);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Rows read before the failure stay in the returned map, so an error can yield a
                // partial result rather than an empty one.
                plugin.getLogger().warning("Error exporting data: " + exception.getMessage());
            }
            return playersData;
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Boolean> saveAll(Map<String, PlayerRewardData> playersData) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = this.openConnection()) {
                // INSERT OR REPLACE overwrites any row with the same uuid, so importing the same
                // map twice leaves the same rows.
                try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO player_rewards (uuid, name, data) VALUES (?, ?, ?)")) {
                    for (Map.Entry<String, PlayerRewardData> entry : playersData.entrySet()) {
                        PlayerRewardData playerData = entry.getValue();
                        statement.setString(1, entry.getKey()); // UUID
                        statement.setString(2, playerData.getName()); // Name
                        // Gson serialises the object by its runtime class here, while the other
                        // writers name PlayerRewardData.class explicitly.
                        statement.setString(3, Utils.getGson().toJson(playerData)); // Data
                        statement.executeUpdate();

                        // A key that is not a valid UUID throws here after this entry's update has
                        // already run; the catch then returns false while earlier entries stay
                        // written and cached.
                        players.put(UUID.fromString(entry.getKey()), playerData);
                    }
                }

                // Also true for an empty map, in which case nothing is written.
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
                plugin.getLogger().warning("Error importing data: " + exception.getMessage());
                return false;
            }
        }, plugin.getExecutor());
    }

    @Override
    public <T> CompletableFuture<Void> saveMetadata(UUID playerUUID, String key, T value) {
        // Unlike the other methods, this one runs on the default async pool, not
        // plugin.getExecutor(). Any error, a SQLException too, completes the future exceptionally.
        return CompletableFuture.runAsync(() -> {
            Connection connection = null;
            PreparedStatement statement = null;

            try {
                connection = this.openConnection();

                // Step 1: Create the table with a composite primary key
                String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data (" +
                        "uuid VARCHAR(36)," +
                        "addon_name VARCHAR(100)," +
                        "data TEXT," +
                        "PRIMARY KEY (uuid, addon_name)" +
                        ")";

                // Use a try-with-resources for the setup statement
                try (Statement createStatement = connection.createStatement()) {
                    // Run on every call, because connect creates only player_rewards.
                    createStatement.executeUpdate(createTableSQL);
                }

                // Step 2: Insert or replace player metadata
                String insertDataSQL = "INSERT OR REPLACE INTO addon_player_data (uuid, addon_name, data) VALUES (?, ?, ?)";
                statement = connection.prepareStatement(insertDataSQL);

                // Gson serialises the value by its runtime type; a null value is stored as the
                // JSON text null.
                String jsonData = Utils.getGson().toJson(value);

                statement.setString(1, playerUUID.toString()); // Use playerUUID
                // The pair (uuid, key) is the primary key, so saving again with the same key
                // replaces the earlier row.
                statement.setString(2, key); // Use key for addon_name
                statement.setString(3, jsonData);
                statement.executeUpdate();

            } catch (SQLException exception) {
                exception.printStackTrace();
                throw new CompletionException(exception);
            } finally {
                // Runs after success and after failure; closeResources skips the null statement
                // when openConnection or table creation failed.
                this.closeResources(connection, statement, null);
            }
        });
    }

    @Override
    public <T> CompletableFuture<T> loadMetadata(UUID playerUUID, String key, Class<T> type) {
        // Also runs on the default async pool instead of plugin.getExecutor().
        return CompletableFuture.supplyAsync(() -> {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            T data = null;

            try {
                connection = this.openConnection();

                // Step 1: Ensure the metadata table for SQLite exists.
                String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data (" +
                        "uuid VARCHAR(36)," +
                        "addon_name VARCHAR(100)," +
                        "data TEXT," +
                        "PRIMARY KEY (uuid, addon_name)" +
                        ")";

                try (Statement createStatement = connection.createStatement()) {
                    createStatement.executeUpdate(createTableSQL);
                }

                // Step 2: Retrieve metadata for the player
                String querySQL = "SELECT data FROM addon_player_data WHERE uuid = ? AND addon_name = ?";
                statement = connection.prepareStatement(querySQL);

                statement.setString(1, playerUUID.toString());
                statement.setString(2, key);

                resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    String jsonData = resultSet.getString("data");
                    if (jsonData != null && !jsonData.isEmpty()) {
                        // For example, saveMetadata(id, "kits", 5) stores the text 5, and
                        // loadMetadata(id, "kits", Integer.class) parses it back to 5.
                        data = Utils.getGson().fromJson(jsonData, type);
                    }
                }
            } catch (SQLException exception) {
                // A SQLException is only printed and the future completes with null, the same as a
                // missing row; a Gson parse error is not caught, so it completes the future
                // exceptionally.
                exception.printStackTrace();
            } finally {
                this.closeResources(connection, statement, resultSet);
            }

            return data;
        });
    }

    @Override
    public CompletableFuture<Map<String, Map<String, String>>> loadSettings() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, Map<String, String>> settings = new HashMap<>();

            try (Connection connection = this.openConnection()) {
                // The data values stay as raw JSON text and are grouped as uuid, then addon name,
                // then data, the same shape that saveSettings takes. This method does not create
                // the table, so if it does not exist yet, the error is logged and an empty map is
                // returned.
                String selectSQL = "SELECT uuid, addon_name, data FROM addon_player_data";

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String playerUUID = resultSet.getString("uuid");
                            String addonName = resultSet.getString("addon_name");
                            String data = resultSet.getString("data");

                            // Because (uuid, addon_name) is the primary key, each inner put adds a
                            // new addon entry and never overwrites one.
                            settings.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(addonName, data);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                plugin.getLogger().warning("Error exporting addon data: " + exception.getMessage());
            }
            return settings;
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Boolean> saveSettings(Map<String, Map<String, String>> playerSettings) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = this.openConnection()) {
                // Step 1: Ensure the metadata table for SQLite exists.
                String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data (" +
                        "uuid VARCHAR(36)," +
                        "addon_name VARCHAR(100)," +
                        "data TEXT," +
                        "PRIMARY KEY (uuid, addon_name)" +
                        ")";

                // Use a try-with-resources for the setup statement
                try (Statement createStatement = connection.createStatement()) {
                    createStatement.executeUpdate(createTableSQL);
                }
                String insertSQL = "INSERT OR REPLACE INTO addon_player_data (uuid, addon_name, data) VALUES (?, ?, ?)";

                try (PreparedStatement statement = connection.prepareStatement(insertSQL)) {
                    for (Map.Entry<String, Map<String, String>> playerEntry : playerSettings.entrySet()) {
                        String playerUUID = playerEntry.getKey();

                        for (Map.Entry<String, String> addonEntry : playerEntry.getValue().entrySet()) {
                            String addonName = addonEntry.getKey();
                            String data = addonEntry.getValue();

                            statement.setString(1, playerUUID);
                            statement.setString(2, addonName);
                            statement.setString(3, data);
                            // Each row is written as it is reached, so a failure part way through
                            // leaves the earlier rows written and returns false.
                            statement.executeUpdate();
                        }
                    }
                }

                return true; // Return true if successful
            } catch (Exception exception) {
                exception.printStackTrace();
                plugin.getLogger().warning("Error importing addon data: " + exception.getMessage());
                return false; // Return false on error
            }
        }, plugin.getExecutor());
    }


    @SneakyThrows
    public Connection openConnection() {
        // Waits for a free pooled connection; @SneakyThrows lets a SQLException escape without a
        // throws clause, and the callers' catch blocks still see it.
        return dataSource.getConnection();
    }

    /**
     * Closes the passed connection after the insert. Callers must not use that connection again
     * afterwards. A failed insert also closes it and is passed on to the caller.
     */
    @SneakyThrows
    private void insertPlayer(Connection sqliteConnection, String uuid, String name, String data) {
        try {
            // A plain INSERT fails on the uuid primary key if the row already exists.
            try (PreparedStatement insertStatement = sqliteConnection.prepareStatement("INSERT INTO player_rewards (uuid, name, data) VALUES (?, ?, ?)")) {
                insertStatement.setString(1, uuid);
                insertStatement.setString(2, name);
                insertStatement.setString(3, data);

                insertStatement.executeUpdate();
                // Closes the connection and the statement; when try-with-resources then closes the
                // statement again, closing an already closed JDBC statement has no further effect.
                this.closeResources(sqliteConnection, insertStatement, null);
            }
        } catch (Exception exception) {
            this.closeResources(sqliteConnection, null, null);
            // Rethrown unchecked through @SneakyThrows, so findPlayer and exists treat it as a
            // failure.
            throw exception;
        }
    }

    /**
     * Returns the data column, or null when no row matches. The connection is closed only when a
     * row is found, so on a null result the caller still owns an open connection. A failed query
     * closes it and is passed on to the caller, so it is not taken for a missing row.
     */
    @SneakyThrows
    private String queryPlayerData(Connection sqliteConnection, String field, String nameorUUID) {
        try {
            // field becomes part of the SQL text, and the callers here pass only "uuid" or "name";
            // the lookup value itself is bound as a parameter.
            try (PreparedStatement queryStatement = sqliteConnection.prepareStatement("SELECT data FROM player_rewards WHERE " + field + " = ?")) {
                queryStatement.setString(1, nameorUUID);

                try (ResultSet resultSet = queryStatement.executeQuery()) {

                    if (resultSet.next()) {
                        String data = resultSet.getString("data");
                        this.closeResources(sqliteConnection, queryStatement, resultSet);
                        return data;
                    }
                }
            }
        } catch (Exception exception) {
            this.closeResources(sqliteConnection, null, null);
            throw exception;
        }
        return null;
    }

    @Override
    public CompletableFuture<Void> updatePlayerValue(String uuid, String name) {
        return CompletableFuture.runAsync(() -> {
            try{
                // Changes only the name column; the name inside the JSON data and the players map
                // are left as they were, and an unknown uuid changes no row.
                String updateDataSQL = "UPDATE player_rewards SET name = ? WHERE uuid = ?";
                try (Connection connection = this.openConnection(); PreparedStatement statement = connection.prepareStatement(updateDataSQL)) {
                    statement.setString(1, name);
                    statement.setString(2, uuid);
                    statement.executeUpdate();
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<String> lookupUuid(String uuid) {
        // Returns the name stored for the given uuid, or null when there is no such row or an
        // error occurs.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String selectDataSQL = "SELECT name FROM player_rewards WHERE uuid = ?";
                try (Connection connection = this.openConnection(); PreparedStatement statement = connection.prepareStatement(selectDataSQL)) {
                    statement.setString(1, uuid);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            return resultSet.getString("name");
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }, plugin.getExecutor());
    }

    /**
     * Closes the connection on both paths and only prints errors, so savePlayerData cannot see
     * whether the update succeeded.
     */
    private void updatePlayerData(Connection sqliteConnection, String uuid, String data) {
        try {
            try (PreparedStatement updateStatement = sqliteConnection.prepareStatement("UPDATE player_rewards SET data = ? WHERE uuid = ?")) {
                updateStatement.setString(1, data);
                updateStatement.setString(2, uuid);

                updateStatement.executeUpdate();
                this.closeResources(sqliteConnection, updateStatement, null);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            this.closeResources(sqliteConnection, null, null);
        }
    }

    /**
     * Closes the connection first, then the statement, then the result set, skipping nulls; they
     * share one try, so an exception from one close skips the later ones.
     */
    public void closeResources(@Nullable Connection connection, @Nullable PreparedStatement statement, @Nullable ResultSet resultSet) {
        try {
            if (connection != null) {
                connection.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
