/*
 * Read and write access to one addon configuration by path: typed getters with and without a
 * fallback value, key and map listings, set and remove, and save and reload. Addon.disable calls
 * close on each registered config before dropping it.
 */
package selvarel.us.therewards.api.addons;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AddonConfig {
    String getString(String path);
    String getString(String path, String defaultValue);

    int getInt(String path);
    int getInt(String path, int defaultValue);

    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean defaultValue);

    double getDouble(String path);
    double getDouble(String path, double defaultValue);

    long getLong(String path);
    long getLong(String path, long defaultValue);

    float getFloat(String path);
    float getFloat(String path, float defaultValue);

    List<String> getStringList(String path);
    List<String> getStringList(String path, List<String> defaultValue);

    Object get(String path);
    Object get(String path, Object defaultValue);

    boolean contains(String path);

    Set<Object> getKeys(String path);
    Set<Object> getRootKeys();

    Map<String, Object> getMap(String path);
    List<Map<?, ?>> getMapList(String path);

    void set(String path, Object value);
    void remove(String path);

    void save();
    void reload();
    /**
     * Does nothing by default, so implementations with nothing to release need not override it.
     */
    default void close() {
    }
}
