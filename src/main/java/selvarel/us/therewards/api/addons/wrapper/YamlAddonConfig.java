/*
 * Exposes a YAML document through the AddonConfig interface, forwarding reads, writes, save and
 * reload to the wrapped document. Every method other than close and isClosed first calls
 * checkClosed, so once close has succeeded any use throws IllegalStateException. close saves the
 * document and then drops the reference, which makes the closed state one-way. Section and list
 * lookups return new empty collections when the path holds nothing.
 */
package selvarel.us.therewards.api.addons.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import selvarel.us.therewards.api.addons.AddonConfig;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.block.implementation.Section;

public class YamlAddonConfig implements AddonConfig {

    /**
     * Not final because close sets it to null; a null document and the closed flag both mean the
     * config is unusable.
     */
    private YamlDocument yaml;
    private boolean closed = false;

    public YamlAddonConfig(YamlDocument yaml) {
        this.yaml = yaml;
    }

    @Override
    public void close() {
        // Repeated close calls are ignored.
        if (closed || yaml == null) {
            return;
        }
        try {
            // Saving comes first. If it throws, the stack trace is printed and both fields are
            // left untouched, so the config stays open and close can be retried.
            yaml.save();
            yaml = null;
            closed = true;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkClosed() {
        if (closed || yaml == null) {
            throw new IllegalStateException("AddonConfig has been closed and cannot be used");
        }
    }

    @Override
    public String getString(String path) {
        checkClosed();
        return yaml.getString(path);
    }

    @Override
    public String getString(String path, String def) {
        checkClosed();
        return yaml.getString(path, def);
    }

    @Override
    public int getInt(String path) {
        checkClosed();
        return yaml.getInt(path);
    }

    @Override
    public int getInt(String path, int def) {
        checkClosed();
        return yaml.getInt(path, def);
    }

    @Override
    public boolean getBoolean(String path) {
        checkClosed();
        return yaml.getBoolean(path);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        checkClosed();
        return yaml.getBoolean(path, def);
    }

    @Override
    public double getDouble(String path) {
        checkClosed();
        return yaml.getDouble(path);
    }

    @Override
    public double getDouble(String path, double def) {
        checkClosed();
        return yaml.getDouble(path, def);
    }

    @Override
    public long getLong(String path) {
        checkClosed();
        return yaml.getLong(path);
    }

    @Override
    public long getLong(String path, long def) {
        checkClosed();
        return yaml.getLong(path, def);
    }

    @Override
    public float getFloat(String path) {
        checkClosed();
        return yaml.getFloat(path);
    }

    @Override
    public float getFloat(String path, float def) {
        checkClosed();
        return yaml.getFloat(path, def);
    }

    @Override
    public List<String> getStringList(String path) {
        checkClosed();
        return yaml.getStringList(path);
    }

    @Override
    public List<String> getStringList(String path, List<String> def) {
        checkClosed();
        return yaml.getStringList(path, def);
    }

    @Override
    public Object get(String path) {
        checkClosed();
        return yaml.get(path);
    }

    @Override
    public Object get(String path, Object def) {
        checkClosed();
        return yaml.get(path, def);
    }

    @Override
    public boolean contains(String path) {
        checkClosed();
        return yaml.contains(path);
    }

    @Override
    public Set<Object> getKeys(String path) {
        checkClosed();
        Section section = yaml.getSection(path);
        // A missing section gives a new empty set rather than null, so callers can iterate without
        // a check.
        return section != null ? section.getKeys() : new HashSet<>();
    }

    @Override
    public Set<Object> getRootKeys() {
        checkClosed();
        return yaml.getKeys();
    }

    @Override
    public Map<String, Object> getMap(String path) {
        checkClosed();
        Section section = yaml.getSection(path);
        // Same fallback as getKeys, here a new empty map when the section is missing.
        return section != null ? section.getStringRouteMappedValues(false) : new HashMap<>();
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        checkClosed();
        List<?> list = yaml.getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                // Entries that are not maps are dropped, so a list holding one map and the string
                // x yields a one-element result. A missing list yields an empty result.
                if (item instanceof Map) {
                    result.add((Map<?, ?>) item);
                }
            }
        }
        return result;
    }

    @Override
    public void set(String path, Object value) {
        checkClosed();
        yaml.set(path, value);
    }

    @Override
    public void remove(String path) {
        checkClosed();
        yaml.remove(path);
    }

    @Override
    public void save() {
        checkClosed();
        try {
            // Failures are printed and swallowed, so callers cannot tell a failed save from a
            // successful one.
            yaml.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload() {
        checkClosed();
        try {
            // As with save, a reload failure is only printed and never reaches the caller.
            yaml.reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isClosed() {
        // Reads only the flag and skips checkClosed, so it can be called at any time, including
        // after close.
        return closed;
    }
}
