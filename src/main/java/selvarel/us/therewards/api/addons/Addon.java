/*
 * Base class for addons loaded from JARs in the plugin's "addons" folder: init finds the JAR the
 * subclass was loaded from, makes a folder named after the addon beside it, marks the addon
 * enabled and calls onLoad. While it runs, the register and schedule helpers hook listeners,
 * commands and repeating tasks into the main plugin and remember each one in this object's sets,
 * so disable can undo exactly those, close the configs, call onUnload and finally ask the
 * AddonManager to close the addon's class loader. Config files are copied out of the JAR into the
 * addon folder and kept by name; player data lives in the shared database under the addon's name
 * as key.
 */
package selvarel.us.therewards.api.addons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.addons.commands.AddonCommand;
import selvarel.us.therewards.api.addons.wrapper.AddonCommandAdapter;
import selvarel.us.therewards.api.addons.wrapper.YamlAddonConfig;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

@Getter
public abstract class Addon {

    private final TheRewards theRewards;
    private final String name;
    /**
     * Keyed by the file name without ".yml"; filled by registerAddonConfig and emptied by disable
     * after each entry is closed.
     */
    private final Map<String, AddonConfig> configFiles;
    private final Set<Listener> listeners;
    private final Set<CommandArg> commandArgs;
    private final Set<BukkitTask> tasks;
    /**
     * Guards disable, so a second call returns at once.
     */
    private boolean isEnabled;
    /**
     * Null until init finds the JAR; registerAddonConfig resolves files against it, so configs can
     * only be registered from onLoad or later.
     */
    @Getter
    private File addonDir;
    @Getter
    private final Map<String, Set<String>> ignoredRoutes = new HashMap<>();
    protected Addon(String name) {
        this.theRewards = TheRewards.getInstance();
        this.name = name;
        this.configFiles = new HashMap<>();
        this.listeners = new HashSet<>();
        this.commandArgs = new HashSet<>();
        this.tasks = new HashSet<>();
        this.isEnabled = false;
    }

    protected final void registerIgnoredRoutes(String configName, String... routes) {
        // Adds to any routes already held for the name instead of replacing them.
        ignoredRoutes.computeIfAbsent(configName, k -> new HashSet<>()).addAll(Arrays.asList(routes));
        Debug.log("Registered " + routes.length + " ignored routes for config: " + configName, DebugLevel.NORMAL);
    }

    protected final void registerIgnoredRoutes(String configName, Set<String> routes) {
        ignoredRoutes.computeIfAbsent(configName, k -> new HashSet<>()).addAll(routes);
        Debug.log("Registered " + routes.size() + " ignored routes for config: " + configName, DebugLevel.NORMAL);
    }

    public final Set<String> getIgnoredRoutes(String configName) {
        // For an unknown name the empty set returned is not stored, so adding to it registers
        // nothing; for a known name it is the live set.
        return ignoredRoutes.getOrDefault(configName, new HashSet<>());
    }

    public final Map<String, Set<String>> getAllIgnoredRoutes() {
        // Shallow copy: the map is new but the route sets inside are the same objects.
        return new HashMap<>(ignoredRoutes);
    }

    protected final YamlAddonConfig registerAddonConfig(String fileName) {
        return registerAddonConfig(fileName, new HashSet<>(), "");
    }
    /**
     * Reads fileName + ".yml" from the JAR root as the default and keeps it on disk under
     * addonDir, e.g. "rewards" reads rewards.yml and writes addonDir/rewards.yml. An IOException
     * gives null; the IllegalStateException for a missing JAR or entry is not caught here and
     * reaches the caller.
     */
    protected final YamlAddonConfig registerAddonConfig(String fileName, Set<String> ignoredRoutes, String basePath) {
        try {
            final String resourceName = fileName + ".yml";
            final File configFile = new File(this.addonDir, resourceName);

            // A null or empty set adds nothing, but routes registered earlier under the same name
            // are still applied below.
            if (ignoredRoutes != null && !ignoredRoutes.isEmpty()) {
                registerIgnoredRoutes(fileName, ignoredRoutes);
            }

            File addonsFolder = new File(theRewards.getDataFolder(), "addons");
            File addonJar = null;
            // The addon's own JAR is the one its class was loaded from, whatever the file is named.
            Path source = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

            if (addonsFolder.exists() && addonsFolder.isDirectory()) {
                File[] files = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (files != null) {
                    for (File jar : files) {
                        // isSameFile compares the files themselves, so a JAR reached through
                        // another path string still matches; an I/O error here ends the method
                        // with null.
                        if (Files.isSameFile(jar.toPath(), source)) {
                            addonJar = jar;
                            break;
                        }
                    }
                }
            }

            if (addonJar == null) {
                throw new IllegalStateException("Could not find the JAR file for the addon");
            }

            try (JarFile jar = new JarFile(addonJar)) {
                final JarEntry entry = jar.getJarEntry(resourceName);

                if (entry == null) {
                    throw new IllegalStateException(resourceName + " not found in addon: " + this.name);
                }

                // Not closed on its own: closing the JarFile at the end of the try closes it,
                // after YamlDocument.create has read it.
                final InputStream input = jar.getInputStream(entry);
                Debug.log("Creating configuration: " + resourceName + " for: " + this.name, DebugLevel.NORMAL);

                final String configName = fileName;
                Set<String> configIgnoredRoutes = getIgnoredRoutes(configName);

                // The "file-version" key in the JAR copy is what decides whether the disk file
                // gets updated, and keep-all keeps entries on disk that the default lacks.
                UpdaterSettings.Builder updaterSettings = UpdaterSettings.builder()
                        .setVersioning(new BasicVersioning("file-version"))
                        .setKeepAll(true);
                if (!configIgnoredRoutes.isEmpty()) {
                    Debug.log("Applying " + configIgnoredRoutes.size() + " ignored routes for config: " + configName, DebugLevel.NORMAL);
                    // Each route is split on '.' into nested keys.
                    updaterSettings.addIgnoredRoutes(basePath, configIgnoredRoutes, '.');
                }

                // Defaults are not used as a fallback for reads, so values come only from the file
                // on disk after the update on load.
                final YamlDocument configurationFile = YamlDocument.create(
                        configFile,
                        input,
                        GeneralSettings.builder().setUseDefaults(false).build(),
                        LoaderSettings.builder().setAutoUpdate(true).build(),
                        DumperSettings.DEFAULT,
                        updaterSettings.build()
                );

                // The map and the return value are two separate wrappers around the same
                // YamlDocument.
                configFiles.put(configName, new YamlAddonConfig(configurationFile));
                Debug.log("Configuration " + resourceName + " loaded with path: " + configFile.getAbsolutePath(), DebugLevel.NORMAL);
                return new YamlAddonConfig(configurationFile);
            }
        } catch (IOException e) {
            Debug.log("Error loading configuration " + fileName + ": " + e.getMessage(), DebugLevel.NORMAL);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Every Exception, including one from onLoad, is caught and logged and disable is called, so
     * init does not throw to its caller.
     */
    public final void init(AddonManager addonManager) {
        try {
            File addonsFolder = new File(theRewards.getDataFolder(), "addons");
            File addonJar = null;
            Path source = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

            if (addonsFolder.exists() && addonsFolder.isDirectory()) {
                File[] files = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (files != null) {
                    for (File jar : files) {
                        if (Files.isSameFile(jar.toPath(), source)) {
                            addonJar = jar;
                            break;
                        }
                    }
                }
            }

            // Thrown while isEnabled is still false, so disable in the catch returns without doing
            // anything.
            if (addonJar == null) {
                throw new IllegalStateException("Could not find the JAR file for addon: " + name);
            }

            Debug.log("Using JAR file: " + addonJar.getAbsolutePath(), DebugLevel.NORMAL);

            // The folder sits beside the JAR and takes the addon's name, e.g. addons/Foo.jar with
            // name "Bar" gives addons/Bar; a failed mkdirs is only logged.
            this.addonDir = new File(addonJar.getParent(), name);
            if (!addonDir.exists() && !addonDir.mkdirs()) {
                Debug.log("Could not create directory: " + addonDir.getAbsolutePath(), DebugLevel.NORMAL);
            }

            Debug.log("Addon directory path: " + addonDir.getAbsolutePath(), DebugLevel.NORMAL);

            // Set before onLoad, so if onLoad throws, disable() in the catch undoes whatever it
            // registered first.
            this.isEnabled = true;
            onLoad(addonManager);
        } catch (Exception e) {
            Debug.log("Error loading addon " + name + ": " + e.getMessage(), DebugLevel.NORMAL);
            e.printStackTrace();
            disable();
        }
    }
    public AddonConfig getAddonConfig(String fileName) {
        return configFiles.get(fileName);
    }

    protected abstract void onLoad(AddonManager addonManager);

    protected abstract void onUnload();

    /**
     * Registered under the main plugin, so the server ties the listener to TheRewards; it is kept
     * so disable can unregister it.
     */
    protected final void registerListener(Listener listener) {
        TheRewards.getInstance().getServer().getPluginManager().registerEvents(listener, TheRewards.getInstance());
        listeners.add(listener);
    }

    protected final void registerAddonCommand(AddonCommand addonCommand) {
        // Wraps the command in the CommandArg form so it joins the same shared list and is removed
        // the same way.
        registerCommands(new AddonCommandAdapter(addonCommand));
    }

    @Deprecated
    protected final void registerCommands(CommandArg commandArg) {
        // Shared list on the plugin; disable takes out exactly the entries held in commandArgs.
        TheRewards.getInstance().getCommandArgs().add(commandArg);
        commandArgs.add(commandArg);
    }

    protected final BukkitTask scheduleTask(Runnable runnable, long delay, long period) {
        // Runs on the main server thread; delay and period are in ticks.
        BukkitTask task = TheRewards.getInstance().getServer().getScheduler().runTaskTimer(TheRewards.getInstance(), runnable, delay, period);
        tasks.add(task);
        return task;
    }

    protected final <T> T getPlayerData(UUID uuid, Class<T> type) {
        // Reads only the in-memory metadata under this addon's name; returns null until
        // savePlayerData or loadPlayerData has put a value there.
        return TheRewards.getInstance().getDatabase().getMetadata(uuid, name, type);
    }

    protected final <T> CompletableFuture<Void> savePlayerData(UUID uuid, T data) {
        // Caches first, so getPlayerData sees the value before the returned save completes.
        TheRewards.getInstance().getDatabase().setMetadata(uuid, name, data);
        return TheRewards.getInstance().getDatabase().saveMetadata(uuid, name, data);
    }

    protected final <T> CompletableFuture<T> loadPlayerData(UUID uuid, Class<T> type) {
        return TheRewards.getInstance().getDatabase().loadMetadata(uuid, name, type)
                .thenApply(data -> {
                    if (data != null) {
                        TheRewards.getInstance().getDatabase().setMetadata(uuid, name, data);
                    }
                    return data;
                });
    }

    protected abstract void onConfigReload();

    /**
     * Steps run in order: tasks, listeners, commands, configs, then onUnload, so onUnload sees
     * configs already closed and configFiles empty; an exception skips the remaining steps, but
     * the finally still clears isEnabled and closes the class loader.
     */
    public final void disable() {
        if (!isEnabled) return;

        Debug.log("Disabling addon: " + name, DebugLevel.NORMAL);

        try {
            Debug.log("Cancelling tasks...", DebugLevel.NORMAL);
            tasks.forEach(BukkitTask::cancel);
            tasks.clear();

            Debug.log("Unregistering listeners...", DebugLevel.NORMAL);
            listeners.forEach(HandlerList::unregisterAll);
            listeners.clear();

            Debug.log("Removing commands...", DebugLevel.NORMAL);
            TheRewards.getInstance().getCommandArgs().removeAll(commandArgs);
            commandArgs.clear();

            Debug.log("Closing configurations...", DebugLevel.NORMAL);
            // Each close has its own catch, so one failing config does not stop the others from
            // closing.
            configFiles.values().forEach(config -> {
                try {
                    config.close();
                } catch (Exception e) {
                    Debug.log("Error closing config: " + e.getMessage(), DebugLevel.NORMAL);
                    e.printStackTrace();
                }
            });
            configFiles.clear();

            Debug.log("Calling onUnload...", DebugLevel.NORMAL);
            onUnload();

            try {
                // Pauses the calling thread 100 ms; an interrupt ends it early and the interrupt
                // flag is set again.
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

        } catch (Exception e) {
            Debug.log("Error disabling addon " + name + ": " + e.getMessage(), DebugLevel.NORMAL);
            e.printStackTrace();
        } finally {
            this.isEnabled = false;

            Debug.log("Addon " + name + " disabled.", DebugLevel.NORMAL);
            // Does nothing if the loader was already removed; once closed, the addon's JAR can no
            // longer supply new classes.
            TheRewards.getInstance().getAddonManager().closeClassLoader(name);
            System.gc();
        }
    }
}
