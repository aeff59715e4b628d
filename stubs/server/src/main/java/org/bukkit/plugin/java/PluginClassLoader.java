// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plug-in's jar, parent first. It holds the plug-in's description and data folder (a
 * loader inside the plug-in reads the fields {@code description} and {@code dataFolder} by
 * reflection, so they keep those names) and, once its constructor has run, the plug-in itself.
 */
public class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private JavaPlugin plugin;

    public PluginClassLoader(URL[] urls, ClassLoader parent, PluginDescriptionFile description, File dataFolder) {
        super(urls, parent);
        this.description = description;
        this.dataFolder = dataFolder;
    }

    /** The plug-in made from this jar's main class, or null before its constructor ran. */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Unlike Bukkit, getPlugin() works during the constructor, and a repeat throws
     * IllegalStateException, not IllegalArgumentException.
     */
    synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) {
            throw new IllegalStateException("The plug-in " + description.getName() + " was already made");
        }
        plugin = javaPlugin;
        javaPlugin.init(Bukkit.getServer(), description, dataFolder, this);
    }
}
