// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The host makes it by loading the main class named in plugin.yml through a
 * {@link PluginClassLoader} and calling its no-argument constructor, which takes the server,
 * description and data folder from that loader. The host then calls {@link #onLoad()}, and
 * {@link #setEnabled(boolean)} to enable and, at shutdown, disable it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private PluginClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader loader)) {
            throw new IllegalStateException(getClass().getName() + " is not loaded by a PluginClassLoader");
        }
        loader.initialize(this);
    }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, PluginClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new PluginLogger(description.getName(), server == null ? null : server.getLogger());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Marks the plug-in enabled and calls {@link #onEnable()}, or disabled and {@link #onDisable()}. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** A file from the plug-in's own jar, or null if it has none of that name. */
    public InputStream getResource(String filename) {
        // Bukkit throws IllegalArgumentException for a null filename; this stub has no such check.
        URL url = classLoader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** {@code config.yml} of the data folder, with the jar's {@code config.yml} as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8);
            config.setDefaults(YamlConfiguration.loadConfiguration(reader));
        }
    }

    /** The plug-in whose {@link PluginClassLoader} loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // Bukkit throws IllegalStateException when the loader has no plug-in yet; here both cases
        // give IllegalArgumentException.
        if (!(clazz.getClassLoader() instanceof PluginClassLoader loader) || loader.getPlugin() == null) {
            throw new IllegalArgumentException(clazz.getName() + " is not provided by a plug-in");
        }
        return loader.getPlugin();
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    /** Puts {@code [Name] } before each message and passes it to the server's logger. */
    private static final class PluginLogger extends Logger {
        private final String prefix;

        /**
         * Bukkit's PluginLogger also sets level ALL and prefers plugin.yml's prefix; this one
         * inherits the parent's level and always uses the name.
         */
        PluginLogger(String name, Logger parent) {
            super(name, null);
            this.prefix = "[" + name + "] ";
            if (parent != null) {
                setParent(parent);
            }
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }
}
