/*
 * Base for storage backends: subclasses connect, load and save player reward data, settings and
 * per-addon metadata, asynchronously through CompletableFuture. The class itself keeps two
 * in-memory caches keyed by player UUID: loaded PlayerRewardData in players, and per player a map
 * of metadata values by key. evict drops a player from both.
 */
package selvarel.us.therewards.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import selvarel.us.therewards.data.PlayerRewardData;

public abstract class DataStorage {

    /**
     * Public, unsynchronized HashMap that subclasses and callers read and write directly.
     */
    public HashMap<UUID, PlayerRewardData> players = new HashMap<>();
    /**
     * Both levels are concurrent maps; when called from Addon the inner key is the addon's name.
     */
    private final Map<UUID, Map<String, Object>> metadata = new ConcurrentHashMap<>();

    public abstract void connect();
    public abstract void disconnect();

    public abstract CompletableFuture<PlayerRewardData> getPlayerData(String name);
    public abstract CompletableFuture<PlayerRewardData> loadPlayer(UUID uuid, String name);
    public abstract CompletableFuture<Boolean> exists(UUID uuid, String name);
    public abstract PlayerRewardData findPlayer(UUID uuid, String name);
    public abstract CompletableFuture<Void> updatePlayerValue(String uuid, String nick);
    public abstract CompletableFuture<String> lookupUuid(String uuid);
    public abstract CompletableFuture<Void> savePlayerData(UUID uuid);

    public abstract CompletableFuture<Map<String, PlayerRewardData>> loadAll();
    public abstract CompletableFuture<Boolean> saveAll(Map<String, PlayerRewardData> players);
    public PlayerRewardData getPlayerData(UUID uuid) {
        return players.get(uuid);
    }
    public void evict(UUID uuid) {
        players.remove(uuid);
        metadata.remove(uuid);
    }

    public void setMetadata(UUID uuid, String key, Object value) {
        // Creates the player's inner map on first use and replaces any value under the same key; a
        // null value throws NullPointerException, since ConcurrentHashMap rejects nulls.
        metadata.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public <T> T getMetadata(UUID uuid, String key, Class<T> type) {
        Map<String, Object> playerMeta = metadata.get(uuid);
        if (playerMeta == null) return null;
        Object value = playerMeta.get(key);
        // A missing player or key gives null; a stored value of another type throws
        // ClassCastException.
        return value != null ? type.cast(value) : null;
    }

    public abstract <T> CompletableFuture<Void> saveMetadata(UUID uuid, String key, T value);
    public abstract <T> CompletableFuture<T> loadMetadata(UUID uuid, String key, Class<T> type);

    public abstract CompletableFuture<Map<String, Map<String, String>>> loadSettings();
    public abstract CompletableFuture<Boolean> saveSettings(Map<String, Map<String, String>> data);
}
