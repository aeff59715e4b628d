// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A {@link FileConfiguration} read and written as YAML with SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected String saveToString() {
        Map<String, Object> values = getRoot();
        if (options.copyDefaults() && getDefaults() != null) {
            values = new LinkedHashMap<>();
            merge(values, getDefaults().getRoot());
            merge(values, getRoot());
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        Yaml yaml = new Yaml(new Representer(dumperOptions), dumperOptions);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) {
                text.append("# ").append(line).append('\n');
            }
        }
        if (!values.isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.dump(values, writer);
            text.append(writer);
        }
        return text.toString();
    }

    @Override
    protected void loadFromString(String contents) {
        // Comments in the text, the header included, are dropped here and not read back into the
        // options, as Bukkit's YamlConfiguration does.
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        getRoot().clear();
        if (loaded instanceof Map<?, ?> map) {
            merge(getRoot(), map);
        } else if (loaded != null) {
            // This stub throws SnakeYAML's unchecked YAMLException for a top level that is not a
            // map, where Bukkit throws its checked InvalidConfigurationException.
            throw new YAMLException("The top level is not a map");
        }
    }

    /** The file's configuration; empty when the file is missing, and logged when it is unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try {
                configuration.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | YAMLException e) {
                Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            configuration.loadFromString(text.toString());
        } catch (IOException | YAMLException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration", e);
        }
        return configuration;
    }

    /** Copies the source into the target, map by map, with the keys as strings. */
    private static void merge(Map<String, Object> target, Map<?, ?> source) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                @SuppressWarnings("unchecked")
                Map<String, Object> section = target.get(key) instanceof Map<?, ?> existing
                        ? (Map<String, Object>) existing : new LinkedHashMap<>();
                merge(section, child);
                target.put(key, section);
            } else {
                target.put(key, entry.getValue());
            }
        }
    }
}
