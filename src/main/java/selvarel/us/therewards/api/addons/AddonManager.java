/*
 * Finds addon JARs in the plugin's "addons" folder, reads each one's addon.yml for a main class
 * and a name, loads that class through a class loader made for the JAR, and builds and starts the
 * addon. Loaded addons and their class loaders sit in two concurrent maps keyed by addon name;
 * unloading removes the addon, disables it and closes its loader. Config reloads are passed on to
 * each addon's onConfigReload.
 */
package selvarel.us.therewards.api.addons;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

public class AddonManager {
    private final JavaPlugin plugin;
    /**
     * Keyed by the name from addon.yml, or getName for loadAddon; the key is what detects
     * duplicates.
     */
    private final Map<String, Addon> loadedAddons;
    private final File addonsFolder;
    /**
     * Only JAR-loaded addons get an entry; Addon.disable and unloadAddon both call
     * closeClassLoader, and the later call finds nothing left.
     */
    private final Map<String, ClassLoader> addonClassLoaders;

    public AddonManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.loadedAddons = new ConcurrentHashMap<>();
        this.addonClassLoaders = new ConcurrentHashMap<>();
        this.addonsFolder = new File(plugin.getDataFolder(), "addons");

        if (!addonsFolder.exists()) {
            // The result is ignored; if the folder is still missing, listFiles gives null and
            // loadAddons loads nothing.
            addonsFolder.mkdirs();
        }
    }

    public void loadAddons() {
        File[] files = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return;

        // A failing JAR is logged and skipped so the rest still load; the count below covers only
        // recorded addons.
        for (File file : files) {
            try {
                Debug.log("Attempting to load addon from: " + file.getName(), DebugLevel.NORMAL);
                loadAddonFromJar(file);
            } catch (Exception e) {
                Debug.log("Error loading addon from " + file.getName(), DebugLevel.NORMAL);
            }
        }

        plugin.getLogger().info("Correctly loaded addons " + loadedAddons.size() + ".");
    }

    public void loadAddonFromJar(File file) throws Exception {
        Debug.log("=== Loading addon from: " + file.getName() + " ===", DebugLevel.NORMAL);

        try (JarFile jarFile = new JarFile(file)) {
            // The parent is this plugin's class loader, so addon classes can resolve the plugin's
            // own classes and bundled libraries.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{new URL("jar:file:" + file.getPath() + "!/")}, getClass().getClassLoader());
            Debug.log("Searching for addon.yml...", DebugLevel.NORMAL);
            JarEntry entry = jarFile.getJarEntry("addon.yml");

            if (entry == null) {
                plugin.getLogger().info("Omitting " + file.getName() + " - Not an addon (does not contain addon.yml)");
                jarFile.close();
                return;
            }

            Debug.log("Loading addon.yml...", DebugLevel.NORMAL);
            // Read from the JAR only; addon.yml is never written to disk.
            YamlDocument yml = YamlDocument.create(jarFile.getInputStream(entry),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("version")).build());

            String mainClass = yml.getString("main");
            String addonName = yml.getString("name");

            Debug.log("Addon name: " + addonName, DebugLevel.NORMAL);
            Debug.log("Main class: " + mainClass, DebugLevel.NORMAL);

            if (mainClass == null || mainClass.isEmpty() || addonName == null || addonName.isEmpty()) {
                plugin.getLogger().info("Omitting " + file.getName() + " - addon.yml invalid (main or name missing or empty)");
                jarFile.close();
                return;
            }

            // The first addon with a name wins; a later JAR with the same name is skipped.
            if (loadedAddons.containsKey(addonName)) {
                plugin.getLogger().info("Addon " + addonName + " is already loaded. Skipping...");
                return;
            }

            Debug.log("Assigning ClassLoader to: " + addonName, DebugLevel.NORMAL);
            // The duplicate check above means this call stores the new loader.
            addonClassLoaders.putIfAbsent(addonName, classLoader);

            Debug.log("Loading main class of addon...", DebugLevel.NORMAL);
            // The main class must extend Addon and declare a constructor taking the addon name as
            // its only argument; if it does not, no addon is recorded, so its loader is closed here.
            Addon addon;
            try {
                addon = classLoader.loadClass(mainClass)
                        .asSubclass(Addon.class)
                        .getDeclaredConstructor(String.class)
                        .newInstance(addonName);
            } catch (Exception e) {
                closeClassLoader(addonName);
                throw e;
            }

            // init handles its own exceptions, so reaching the next line does not mean onLoad
            // succeeded.
            addon.init(this);

            loadedAddons.putIfAbsent(addonName, addon);
            jarFile.close();

            plugin.getLogger().info("Addon " + addonName + " - successfully loaded");
        } catch (Exception e) {
            Debug.log("Error loading addon from " + file.getName(), DebugLevel.NORMAL);
            // Rethrown after logging, so loadAddons logs again and moves on to the next JAR.
            throw e;
        }
    }

    /**
     * For addons built in code: no class loader is recorded, so closeClassLoader does nothing for
     * them, and a duplicate name throws instead of being skipped.
     */
    public void loadAddon(Addon addon) {
        if (loadedAddons.containsKey(addon.getName())) {
            throw new IllegalStateException("Addon already loaded: " + addon.getName());
        }

        addon.init(this);
        loadedAddons.put(addon.getName(), addon);
    }

    public void unloadAddon(String addonName) {
        // Removed before disable, so getAddon no longer finds it while onUnload runs.
        Addon addon = loadedAddons.remove(addonName);
        if (addon != null) {
            addon.disable();
            closeClassLoader(addonName);
        }
    }

    public void reloadAddon(String addonName) {
        Addon addon = loadedAddons.get(addonName);
        if (addon != null) {
            addon.onConfigReload();
        }
    }

    public void reloadAll() {
        // An exception from one addon's reload stops the ones after it.
        loadedAddons.values().forEach(Addon::onConfigReload);
    }

    public void unloadAll() {
        // Iterates a copy of the names, since each unloadAddon removes its entry from the map.
        new ArrayList<>(loadedAddons.keySet())
                .forEach(this::unloadAddon);
    }

    public Addon getAddon(String name) {
        return loadedAddons.get(name);
    }

    public Collection<Addon> getLoadedAddons() {
        // Read-only, but a live view, so later loads and unloads show through.
        return Collections.unmodifiableCollection(loadedAddons.values());
    }

    public void closeClassLoader(String addonName) {
        // remove makes any later call for the same name a no-op; only a URLClassLoader is closed.
        ClassLoader classLoader = addonClassLoaders.remove(addonName);
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
                Debug.log("ClassLoader for addon " + addonName + " closed.", DebugLevel.NORMAL);
            } catch (IOException e) {
                Debug.log("Error closing ClassLoader for addon " + addonName + ": " + e.getMessage(), DebugLevel.NORMAL);
                e.printStackTrace();
            }
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }
}
