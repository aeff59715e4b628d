/*
 * Finds addon JARs in the plugin's addons folder, reads each JAR's addon.yml for a main class and
 * a name, builds the main class through a new URLClassLoader and starts it with Addon.init. Loaded
 * addons and their class loaders are kept in two concurrent maps keyed by addon name. unloadAddon
 * removes the addon from the map before disabling it, so the loader can be closed, while reloads
 * keep the addon mapped and so keep its loader open. Addon.disable calls back into getAddon and
 * closeClassLoader, so the two classes share this teardown.
 */
package selvarel.us.therewards.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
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

import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

public class AddonManager {
    private final JavaPlugin plugin;
    /**
     * Maps the name from addon.yml, or getName() for addons passed to loadAddon, to the running
     * instance.
     */
    private final Map<String, Addon> loadedAddons;
    private final File addonsFolder;
    /**
     * Only JAR-loaded addons get an entry here; closeClassLoader for any other name finds nothing.
     */
    private final Map<String, ClassLoader> addonClassLoaders;

    public AddonManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.loadedAddons = new ConcurrentHashMap<>();
        this.addonClassLoaders = new ConcurrentHashMap<>();
        this.addonsFolder = new File(plugin.getDataFolder(), "addons");
        // Created up front so loadAddons can list the folder; if mkdirs fails, listFiles returns
        // null and loadAddons returns without loading anything.
        if (!addonsFolder.exists()) {
            addonsFolder.mkdirs();
        }
    }

    public void loadAddons() {
        File[] addonFiles = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (addonFiles == null) return;

        // Each JAR is tried on its own: an exception is logged and the loop moves on, so one
        // broken addon doesn't stop the rest.
        for (File addonFile : addonFiles) {
            try {
                Debug.log("Attempting to load addon from: " + addonFile.getName(), DebugLevel.NORMAL);
                loadAddonFromJar(addonFile);
            } catch (Exception e) {
                Debug.log("Error loading addon from " + addonFile.getName(), DebugLevel.NORMAL);
            }
        }
        // The count is the size of the whole map, so a second call to loadAddons also counts
        // addons loaded earlier.
        plugin.getLogger().info("Correctly loaded addons "+loadedAddons.size()+".");
    }

    public void loadAddonFromJar(File file) throws Exception {
        Debug.log("=== Loading addon from: " + file.getName() + " ===", DebugLevel.NORMAL);

        try (JarFile jarFile = new JarFile(file)) {
            // The jar: URL points at the archive root, and the parent is this class's loader, so
            // addon classes resolve Addon and the plugin's types through it.
            URL[] urls = {new URL("jar:file:" + file.getPath() + "!/")};
            URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());

            Debug.log("Searching for addon.yml...", DebugLevel.NORMAL);
            JarEntry entry = jarFile.getJarEntry("addon.yml");
            if (entry == null) {
                plugin.getLogger().info("Omitting " + file.getName() + " - Not an addon (does not contain addon.yml)");
                jarFile.close();
                return;
            }

            Debug.log("Loading addon.yml...", DebugLevel.NORMAL);
            // Read straight from the JAR stream with no file on disk; only the main and name keys
            // are used.
            YamlDocument descriptionDocument = YamlDocument.create(
                    jarFile.getInputStream(entry),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder()
                            .setAutoUpdate(true)
                            .build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder()
                            .setVersioning(new BasicVersioning("version"))
                            .build()
            );

            String mainClassPath = descriptionDocument.getString("main");
            String addonName = descriptionDocument.getString("name");

            Debug.log("Addon name: " + addonName, DebugLevel.NORMAL);
            Debug.log("Main class: " + mainClassPath, DebugLevel.NORMAL);

            // Both keys must be present and non-empty, for example main: com.example.MyAddon with
            // name: MyAddon.
            if (mainClassPath == null || mainClassPath.isEmpty() || addonName == null || addonName.isEmpty()) {
                plugin.getLogger().info("Omitting " + file.getName() + " - addon.yml invalid (main or name missing or empty)");
                jarFile.close();
                return;
            }

            // A name that is already loaded is skipped without an error, so the first JAR loaded
            // under a name wins.
            if (loadedAddons.containsKey(addonName)) {
                plugin.getLogger().info("Addon " + addonName + " is already loaded. Skipping...");
                return;
            }

            Debug.log("Assigning ClassLoader to: " + addonName, DebugLevel.NORMAL);
            // Recorded before the main class loads, so the catch below and Addon.disable can close
            // the loader by name.
            addonClassLoaders.putIfAbsent(addonName, classLoader);

            Debug.log("Loading main class of addon...", DebugLevel.NORMAL);
            Addon addon;
            try {
                // The main class must extend Addon and declare a constructor taking one String,
                // which receives the name from addon.yml.
                Class<?> addonClass = classLoader.loadClass(mainClassPath);
                Class<? extends Addon> addonTypeClass = addonClass.asSubclass(Addon.class);
                Constructor<? extends Addon> constructor = addonTypeClass.getDeclaredConstructor(String.class);
                addon = constructor.newInstance(addonName);
            } catch (Exception e) {
                // No addon is recorded for a main class that fails here, so its loader is closed.
                closeClassLoader(addonName);
                throw e;
            }
            // init runs before the addon is put in loadedAddons, so during onLoad getAddon returns
            // null for this name.
            addon.init(this);

            loadedAddons.putIfAbsent(addonName, addon);
            jarFile.close();
            plugin.getLogger().info("Addon " + addonName + " - successfully loaded");
        } catch (Exception e) {
            Debug.log("Error loading addon from " + file.getName(), DebugLevel.NORMAL);
            throw e;
        }
    }

    /**
     * For addons built in code rather than from a JAR, no class loader is registered, so closing
     * it later does nothing. init still looks up the JAR in the addons folder that the addon's
     * class was loaded from.
     */
    public void loadAddon(Addon addon) {
        // Names are unique across both load paths, but a clash here throws instead of being
        // skipped as in loadAddonFromJar.
        if (loadedAddons.containsKey(addon.getName())) {
            throw new IllegalStateException("Addon already loaded: " + addon.getName());
        }
        addon.init(this);
        loadedAddons.put(addon.getName(), addon);
    }

    public void unloadAddon(String name) {
        // Removed before disable, so the getAddon check in disable sees null and closes the
        // loader; the call after it covers an addon that was already disabled, where disable
        // returns early.
        Addon addon = loadedAddons.remove(name);
        if (addon != null) {
            addon.disable();
            closeClassLoader(name);
        }
    }

    public void reloadAddon(String name) {
        Addon addon = loadedAddons.get(name);
        if (addon != null) {
            // The addon stays mapped, so disable keeps its class loader open and init reuses the
            // same instance and classes.
            addon.disable();
            addon.init(this);
        }
    }

    public void reloadAll() {
        // reload disables only enabled addons but always calls init, so an addon that is currently
        // disabled is started again.
        loadedAddons.values().forEach(addon -> addon.reload(this));
    }

    public void unloadAll() {
        // Iterates a copy of the names so that the removals in unloadAddon don't change the set
        // being walked.
        new ArrayList<>(loadedAddons.keySet()).forEach(this::unloadAddon);
    }

    public Addon getAddon(String name) {
        return loadedAddons.get(name);
    }

    public Collection<Addon> getLoadedAddons() {
        // A read-only view backed by the map, so it reflects later loads and unloads.
        return Collections.unmodifiableCollection(loadedAddons.values());
    }

    public void closeClassLoader(String addonName) {
        // remove returns null for an unknown name, and null fails instanceof, so repeated or
        // unknown calls do nothing.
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
