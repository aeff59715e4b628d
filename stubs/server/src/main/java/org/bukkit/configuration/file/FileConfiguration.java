// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values under dotted paths ({@code a.b.c} is key {@code c} of map {@code b} of map {@code a}), with
 * an optional configuration of defaults that answers for paths not set here.
 */
public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    protected abstract String saveToString();

    protected abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** Whether the path has a value here, defaults not counted. */
    public boolean isSet(String path) {
        // Never counts defaults here, unlike Bukkit, whose isSet counts them when the copyDefaults
        // option is on.
        return lookup(path) != null;
    }

    /** The value here, else the default, else null. */
    private Object get(String path) {
        Object value = lookup(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /** Sets the value, making the maps on the way; null removes it. */
    private void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = asSection(child);
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** The values set here as nested maps, with string keys. */
    protected Map<String, Object> getRoot() {
        return root;
    }

    protected FileConfiguration getDefaults() {
        return defaults;
    }

    private Object lookup(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = asSection(value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asSection(Object map) {
        return (Map<String, Object>) map;
    }
}
