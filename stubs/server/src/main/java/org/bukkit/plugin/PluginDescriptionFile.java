// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A plug-in's {@code plugin.yml}: name, main, version, depend and softdepend. Adventure adds to the
 * {@code softDepend} field by reflection, so that field keeps its name and stays a non-final list.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private List<String> softDepend;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // Bukkit also rejects a name with characters other than letters, digits, space, _, . or -;
        // this stub does not.
        this.name = required(map, "name").replace(' ', '_');
        this.main = required(map, "main");
        this.version = required(map, "version");
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
    }

    private static String required(Map<?, ?> map, String key) {
        String value = string(map.get(key));
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> list(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(element -> list.add(String.valueOf(element)));
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** {@code name v version}. */
    public String getFullName() {
        return name + " v" + version;
    }
}
