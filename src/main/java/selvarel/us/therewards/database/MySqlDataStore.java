/*
 * Stores player reward data in MySQL through a Hikari connection pool. Each player has one
 * JSON-serialized PlayerRewardData row in player_rewards, and addons keep per-player JSON blobs in
 * addon_player_data. connect must run first, because every other method borrows connections from
 * the pool it builds. Most operations run on the plugin's executor and return CompletableFutures,
 * and uuid lookups through findPlayer, loadPlayer and exists also cache the decoded data in the
 * inherited players map that savePlayerData writes back. insertPlayerRow and updatePlayerData
 * always close the connection they are given, and queryPlayerData closes it when it finds a row or
 * fails, so a caller closes it only after an empty query.
 */
package selvarel.us.therewards.database;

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

public class MySqlDataStore extends DataStorage {

    /**
     * Resolved once when the store is constructed, so the plugin singleton must already exist by
     * then.
     */
    private final TheRewards plugin = TheRewards.getInstance();

    /**
     * Stays null until connect builds the pool; getConnection and disconnect both go through it.
     */
    private HikariDataSource dataSource;

    @Override
    public void connect() {
        try{
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl("jdbc:mysql://" + plugin.getConf().getString("config.data.address") + ":" + plugin.getConf().getInt("config.data.port") + "/" + plugin.getConf().getString("config.data.database"));
            config.setUsername(plugin.getConf().getString("config.data.username"));
            config.setPassword(plugin.getConf().getString("config.data.password"));
            // These are passed to the MySQL driver as data source properties: driver-side prepared
            // statement caching, holding up to 250 statements of at most 2048 characters each.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("autoReconnect", "true");
            config.addDataSourceProperty("leakDetectionThreshold", "true");
            config.addDataSourceProperty("verifyServerCertificate", "false");
            config.addDataSourceProperty("useSSL", "false");
            // getConnection waits up to 5000 ms for a pooled connection before it throws.
            config.setConnectionTimeout(5000);
            // Building the data source starts the pool, so an unreachable server or bad
            // credentials usually fail here and land in the outer catch.
            dataSource = new HikariDataSource(config);
            try {
                Connection connection = getConnection();
                try (Statement statement = connection.createStatement()) {
                    // VARCHAR(36) fits the canonical 8-4-4-4-12 UUID string. name carries no
                    // unique key, so several rows may share a name.
                    String sql = "CREATE TABLE IF NOT EXISTS player_rewards (" + "uuid VARCHAR(36) PRIMARY KEY," + "name VARCHAR(36)," + "data TEXT)";
                    statement.executeUpdate(sql);
                    closeResources(null, statement, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The connection goes back to the pool even when table creation failed, because
                // the inner catch only prints. In that case the success message below is still
                // logged.
                closeResources(connection, null, null);
            }catch (Exception e){
                e.printStackTrace();
                plugin.getLogger().warning("Error on connect to MySQL database.");
                // Returning here keeps the success message from being logged when no connection
                // could be borrowed.
                return;
            }
            plugin.getLogger().info("Connected to MySQL database correctly.");
        } catch (Exception e) {
            e.printStackTrace();
            plugin.getLogger().warning("Error on connect to MySQL database.");
        }
    }

    @Override
    public void disconnect() {
        dataSource.close();
    }

    @Override
    public CompletableFuture<PlayerRewardData> getPlayerData(String name) {
        CompletableFuture<PlayerRewardData> future = new CompletableFuture<>();
        plugin.getExecutor().execute(() -> {
            try {
                Connection connection = getConnection();
                String json = queryPlayerData(connection, "name", name);
                if (json != null) {
                    future.complete(Utils.getGson().fromJson(json, PlayerRewardData.class));
                } else {
                    // Closed here because queryPlayerData leaves the connection open when it finds
                    // no row.
                    closeResources(connection, null, null);
                    future.complete(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed query and a missing player both complete with null, so callers cannot
                // tell them apart.
                future.complete(null);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<PlayerRewardData> loadPlayer(UUID uuid, String name) {
        CompletableFuture<PlayerRewardData> future = new CompletableFuture<>();
        plugin.getExecutor().execute(() -> {
            try {
                future.complete(findPlayer(uuid, name));
            } catch (Exception e) {
                e.printStackTrace();
                future.complete(null);
            }
        });
        return future;
    }

    // Completes with true when a new row had to be created for the player
    @Override
    public CompletableFuture<Boolean> exists(UUID uuid, String name) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        plugin.getExecutor().execute(() -> {
            try {
                Connection connection = getConnection();
                String json = queryPlayerData(connection, "uuid", uuid.toString());
                if (json != null) {
                    PlayerRewardData data = Utils.getGson().fromJson(json, PlayerRewardData.class);
                    players.put(uuid, data);
                    future.complete(false);
                } else {
                    PlayerRewardData data = new PlayerRewardData(uuid, name);
                    String dataJson = Utils.getGson().toJson(data, PlayerRewardData.class);
                    // insertPlayerRow closes the connection after writing, so nothing below may
                    // use it.
                    insertPlayerRow(connection, uuid.toString(), name, dataJson);
                    players.put(uuid, data);
                    future.complete(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any error the future holds null, which is neither true nor false.
                future.complete(null);
            }
        });
        return future;
    }

    @Override
    public PlayerRewardData findPlayer(UUID uuid, String name) {
        Connection connection = getConnection();
        String json = queryPlayerData(connection, "uuid", uuid.toString());
        if (json != null) {
            PlayerRewardData playerRewardData = Utils.getGson().fromJson(json, PlayerRewardData.class);
            players.put(uuid, playerRewardData);
            return playerRewardData;
        } else {
            PlayerRewardData playerRewardData = new PlayerRewardData(uuid, name);
            String dataJson = Utils.getGson().toJson(playerRewardData, PlayerRewardData.class);
            insertPlayerRow(connection, uuid.toString(), name, dataJson);
            players.put(uuid, playerRewardData);
            return playerRewardData;
        }
    }

    @Override
    public CompletableFuture<Void> updatePlayerValue(String uuid, String name) {
        return CompletableFuture.runAsync(() -> {
            try {
                String sql = "UPDATE player_rewards SET name = ? WHERE uuid = ?";
                // try-with-resources returns the connection to the pool and closes the statement
                // on both success and failure.
                try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, name);
                    statement.setString(2, uuid);
                    statement.executeUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<String> lookupUuid(String uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String sql = "SELECT name FROM player_rewards WHERE uuid = ?";
                try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, uuid);
                    try (ResultSet set = statement.executeQuery()) {
                        if (set.next()) {
                            return set.getString("name");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            PlayerRewardData data = players.get(uuid);
            if (data == null) return;
            try {
                Connection connection = getConnection();
                String dataJson = Utils.getGson().toJson(data, PlayerRewardData.class);
                // updatePlayerData closes the connection and prints its own errors, so a failed
                // write still completes this future normally.
                this.updatePlayerData(connection, uuid.toString(), dataJson);
                players.put(uuid, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Map<String, PlayerRewardData>> loadAll() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, PlayerRewardData> exportData = new HashMap<>();
            try (Connection connection = getConnection()) {
                String query = "SELECT uuid, name, data FROM player_rewards";
                try (PreparedStatement stmt = connection.prepareStatement(query)) {
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            String uuid = rs.getString("uuid");
                            String data = rs.getString("data");
                            PlayerRewardData playerData = Utils.getGson().fromJson(data, PlayerRewardData.class);
                            exportData.put(uuid, playerData);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Error exporting data: " + e.getMessage());
            }
            return exportData;
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Boolean> saveAll(Map<String, PlayerRewardData> data) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = getConnection()) {
                String query = "REPLACE INTO player_rewards (uuid, name, data) VALUES (?, ?, ?)";
                try (PreparedStatement stmt = connection.prepareStatement(query)) {
                    for (Map.Entry<String, PlayerRewardData> entry : data.entrySet()) {
                        PlayerRewardData playerData = entry.getValue();
                        stmt.setString(1, entry.getKey());
                        stmt.setString(2, playerData.getName());
                        stmt.setString(3, Utils.getGson().toJson(playerData));
                        stmt.executeUpdate();
                        // Every key must parse as a UUID. A malformed key throws after its row was
                        // already written, and the future completes with false, with earlier
                        // entries already stored and cached.
                        players.put(UUID.fromString(entry.getKey()), playerData);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Error importing data: " + e.getMessage());
                return false;
            }
        }, plugin.getExecutor());
    }

    @Override
    public <T> CompletableFuture<Void> saveMetadata(UUID uuid, String addonName, T data) {
        return CompletableFuture.runAsync(() -> {
            Connection connection = null;
            PreparedStatement statement = null;

            try {
                connection = getConnection();
                try (Statement stmt = connection.createStatement()) {
                    String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data ("
                            + "uuid VARCHAR(36),"
                            + "addon_name VARCHAR(100),"
                            + "data TEXT,"
                            + "PRIMARY KEY (uuid, addon_name))";
                    stmt.executeUpdate(createTableSQL);
                }

                // REPLACE keyed on (uuid, addon_name) keeps exactly one blob per player per addon;
                // saving again overwrites it.
                String insertSQL = "REPLACE INTO addon_player_data (uuid, addon_name, data) VALUES (?, ?, ?)";
                statement = connection.prepareStatement(insertSQL);

                // Gson serializes the runtime object, so loadMetadata must be given a type that
                // can read this JSON back.
                String addonData = Utils.getGson().toJson(data);
                statement.setString(1, uuid.toString());
                statement.setString(2, addonName);
                statement.setString(3, addonData);
                statement.executeUpdate();

            } catch (SQLException e) {
                e.printStackTrace();
                // Wrapping makes the future complete exceptionally. In this class only this
                // metadata method reports failure that way.
                throw new CompletionException(e);
            } finally {
                closeResources(connection, statement, null);
            }
        });
    }

    @Override
    public <T> CompletableFuture<T> loadMetadata(UUID playerUuid, String addonName, Class<T> type) {
        return CompletableFuture.supplyAsync(() -> {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            T addonData = null;

            try {
                connection = getConnection();
                try (Statement stmt = connection.createStatement()) {
                    String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data ("
                            + "uuid VARCHAR(36),"
                            + "addon_name VARCHAR(100),"
                            + "data TEXT,"
                            + "PRIMARY KEY (uuid, addon_name))";
                    // Creating the table first means a load before any save finds no row instead
                    // of failing on a missing table.
                    stmt.executeUpdate(createTableSQL);
                }

                String selectSQL = "SELECT data FROM addon_player_data WHERE uuid = ? AND addon_name = ?";
                statement = connection.prepareStatement(selectSQL);
                statement.setString(1, playerUuid.toString());
                statement.setString(2, addonName);
                resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    String jsonData = resultSet.getString("data");
                    if (jsonData != null && !jsonData.isEmpty()) {
                        addonData = (T) Utils.getGson().fromJson(jsonData, type);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeResources(connection, statement, resultSet);
            }

            return addonData;
        });
    }

    @Override
    public CompletableFuture<Map<String, Map<String, String>>> loadSettings() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, Map<String, String>> exportData = new HashMap<>();
            try (Connection connection = getConnection()) {
                String query = "SELECT uuid, addon_name, data FROM addon_player_data";
                try (PreparedStatement stmt = connection.prepareStatement(query)) {
                    try (ResultSet rs = stmt.executeQuery()) {

                        while (rs.next()) {
                            String uuid = rs.getString("uuid");
                            String addonName = rs.getString("addon_name");
                            String data = rs.getString("data");

                            exportData.computeIfAbsent(uuid, k -> new HashMap<>()).put(addonName, data);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Error exporting addon data: " + e.getMessage());
            }
            return exportData;
        }, plugin.getExecutor());
    }

    @Override
    public CompletableFuture<Boolean> saveSettings(Map<String, Map<String, String>> data) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = getConnection()) {
                try (Statement stmt = connection.createStatement()) {
                    String createTableSQL = "CREATE TABLE IF NOT EXISTS addon_player_data ("
                            + "uuid VARCHAR(36),"
                            + "addon_name VARCHAR(100),"
                            + "data TEXT,"
                            + "PRIMARY KEY (uuid, addon_name))";
                    stmt.executeUpdate(createTableSQL);
                }

                String insertSQL = "REPLACE INTO addon_player_data (uuid, addon_name, data) VALUES (?, ?, ?)";
                try (PreparedStatement stmt = connection.prepareStatement(insertSQL)) {

                    for (Map.Entry<String, Map<String, String>> playerEntry : data.entrySet()) {
                        String playerId = playerEntry.getKey();
                        Map<String, String> playerAddons = playerEntry.getValue();

                        for (Map.Entry<String, String> addonEntry : playerAddons.entrySet()) {
                            String addonName = addonEntry.getKey();
                            String addonData = addonEntry.getValue();

                            stmt.setString(1, playerId);
                            stmt.setString(2, addonName);
                            stmt.setString(3, addonData);
                            stmt.executeUpdate();
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Error importing addon data: " + e.getMessage());
                return false;
            }
        }, plugin.getExecutor());
    }

    @SneakyThrows
    public Connection getConnection() {
        return dataSource.getConnection();
    }

    /**
     * Closes the shared connection after inserting, so the connection cannot be used again by the
     * caller afterwards. A failed insert also closes it and is passed on to the caller.
     */
    @SneakyThrows
    private void insertPlayerRow(Connection connection, String uuid, String name, String dataJson) {
        try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO player_rewards (uuid, name, data) VALUES (?, ?, ?)")) {
            stmt.setString(1, uuid);
            stmt.setString(2, name);
            stmt.setString(3, dataJson);
            stmt.executeUpdate();
            // Closing inside the try-with-resources means the statement is closed twice, which
            // JDBC treats as a no-op for an already closed statement.
            closeResources(connection, stmt, null);
        } catch (Exception e) {
            closeResources(connection, null, null);
            // Rethrown unchecked through SneakyThrows, so findPlayer fails and the async callers
            // complete with null.
            throw e;
        }
    }

    /**
     * field is written into the SQL text rather than bound, so callers pass only the column names
     * "uuid" or "name". A failed query closes the connection and is passed on to the caller, so it
     * is not taken for a missing row.
     */
    @SneakyThrows
    private String queryPlayerData(Connection connection, String field, String value) {
        try {
            try (PreparedStatement stmt = connection.prepareStatement("SELECT data FROM player_rewards WHERE " + field + " = ?")) {
                stmt.setString(1, value);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String result = rs.getString("data");
                        // The row's data is read before closing, because a closed result set can
                        // no longer be read.
                        closeResources(connection, stmt, rs);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            closeResources(connection, null, null);
            throw e;
        }
        // Reached only when no row matched; the connection is still open and the caller must close
        // it.
        return null;
    }

    /**
     * Unlike the other two helpers, errors here are printed and not passed on. The connection is
     * closed on both success and failure.
     */
    private void updatePlayerData(Connection connection, String uuid, String dataJson) {
        try (PreparedStatement stmt = connection.prepareStatement("UPDATE player_rewards SET data = ? WHERE uuid = ?")) {
            stmt.setString(1, dataJson);
            stmt.setString(2, uuid);
            stmt.executeUpdate();
            closeResources(connection, stmt, null);
        } catch (Exception e) {
            e.printStackTrace();
            closeResources(connection, null, null);
        }
    }

    /**
     * Null arguments are skipped, and the rest are closed in the order connection, statement,
     * result set. An exception from one close is only printed and skips the closes after it.
     */
    public void closeResources(@Nullable Connection con, @Nullable Statement ps, @Nullable ResultSet rs) {
        try {
            if (con != null) {
                con.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
