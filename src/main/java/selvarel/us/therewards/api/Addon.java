/*
 * Base class for an extension that runs inside TheRewards: a subclass implements onLoad and
 * onUnload, and everything it registers through the protected helpers is recorded so disable can
 * undo it. init finds the JAR its class was loaded from in the plugin's addons folder, creates a
 * sibling directory named after the addon, marks the addon enabled and calls onLoad.
 * registerConfig repeats that JAR lookup to copy a bundled YAML file into that directory. disable
 * cancels tasks, unregisters listeners, removes command arguments and then calls onUnload, closing
 * the class loader through the AddonManager only when the manager no longer holds the addon.
 * reload chains disable and init on the same instance.
 */
package selvarel.us.therewards.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

public abstract class Addon {

    /**
     * Read once when the object is constructed; the register and disable methods call getInstance
     * again rather than using this field.
     */
    private final TheRewards theRewards = TheRewards.getInstance();
    private final String name;
    /**
     * Keyed by the name passed to registerConfig, without the .yml suffix, so registering the same
     * name twice replaces the earlier document.
     */
    private final Map<String, YamlDocument> configFiles;
    /**
     * These three sets record what the addon registered with the server or the plugin, and disable
     * walks them to undo it.
     */
    private final Set<Listener> listeners;
    private final Set<CommandArg> commandArgs;
    private final Set<BukkitTask> tasks;
    /**
     * Guards disable: it is true from just before onLoad until disable finishes, and disable does
     * nothing while it is false.
     */
    private boolean isEnabled;
    /**
     * Null until init reaches the directory step; a File built on a null parent resolves against
     * the working directory instead.
     */
    private File addonDir;

    protected Addon(String name) {
        this.name = name;
        this.configFiles = new HashMap<>();
        this.listeners = new HashSet<>();
        this.commandArgs = new HashSet<>();
        this.tasks = new HashSet<>();
        this.isEnabled = false;
    }

    public final void init(AddonManager addonManager) {
        try {
            File addonsFolder = new File(theRewards.getDataFolder(), "addons");
            File jarFile = null;
            // Files.isSameFile can throw IOException when a path doesn't exist; the catch below
            // logs that and calls disable.
            Path source = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

            if (addonsFolder.exists() && addonsFolder.isDirectory()) {
                // The addon's JAR is the one its class was loaded from, whatever the file is named.
                File[] files = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (files != null) {
                    for (File file : files) {
                        if (Files.isSameFile(file.toPath(), source)) {
                            jarFile = file;
                            break;
                        }
                    }
                }
            }

            // Reached when the addons folder is missing or holds no JAR matching the class source;
            // disable in the catch then returns at once, because isEnabled is still false.
            if (jarFile == null) {
                throw new IllegalStateException("Could not find the JAR file for addon: " + name);
            }

            Debug.log("Using JAR file: " + jarFile.getAbsolutePath(), DebugLevel.NORMAL);

            // For example, a JAR at addons/Bundle.jar for an addon named Quests gives the
            // directory addons/Quests; a failed mkdirs is only logged, and loading continues.
            addonDir = new File(jarFile.getParent(), name);
            if (!addonDir.exists()) {
                if (!addonDir.mkdirs()) {
                    Debug.log("Could not create directory: " + addonDir.getAbsolutePath(), DebugLevel.NORMAL);
                }
            }

            Debug.log("Addon directory path: " + addonDir.getAbsolutePath(), DebugLevel.NORMAL);

            // isEnabled is set before onLoad runs. If onLoad throws, disable() below undoes
            // anything registered during onLoad.
            isEnabled = true;
            onLoad(addonManager);

        } catch (Exception ex) {
            Debug.log("Error loading addon " + name + ": " + ex.getMessage(), DebugLevel.NORMAL);
            ex.printStackTrace();
            disable();
        }
    }

    /**
     * Loads configName plus .yml from addonDir, with the entry of the same name at the JAR root as
     * defaults, then saves and records it. Only IOException is caught and turned into null, so a
     * missing JAR or a missing entry reaches the caller as IllegalStateException.
     */
    protected final YamlDocument registerConfig(String configName) {
        try {
            String resourcePath = configName + ".yml";
            File configFile = new File(addonDir, resourcePath);

            File addonsFolder = new File(theRewards.getDataFolder(), "addons");
            File jarFile = null;
            Path source = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

            if (addonsFolder.exists() && addonsFolder.isDirectory()) {
                File[] files = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (files != null) {
                    for (File file : files) {
                        // This uses the same JAR lookup as init, so it resolves to the same file.
                        if (Files.isSameFile(file.toPath(), source)) {
                            jarFile = file;
                            break;
                        }
                    }
                }
            }

            if (jarFile == null) {
                throw new IllegalStateException("Could not find the JAR file for the addon");
            }

            try (JarFile jar = new JarFile(jarFile)) {
                JarEntry entry = jar.getJarEntry(resourcePath);
                if (entry == null) {
                    throw new IllegalStateException(resourcePath + " not found in addon: " + name);
                }

                // The stream belongs to the JarFile opened in this try block, so the document has
                // to be built before the block closes the JAR.
                InputStream inputStream = jar.getInputStream(entry);
                Debug.log("Creating configuration: " + resourcePath + " for: " + name, DebugLevel.NORMAL);

                // With auto-update on, the file-version key is compared between the file on disk
                // and the bundled one, and the file is brought up to the bundled defaults when
                // they are newer.
                YamlDocument config = YamlDocument.create(
                        configFile,
                        inputStream,
                        GeneralSettings.DEFAULT,
                        LoaderSettings.builder()
                                .setAutoUpdate(true)
                                .build(),
                        DumperSettings.DEFAULT,
                        UpdaterSettings.builder()
                                .setVersioning(new BasicVersioning("file-version"))
                                .build()
                );

                // Writes the loaded and possibly updated document to configFile, so the file
                // exists on disk after a successful call.
                config.save();

                configFiles.put(configName, config);

                Debug.log("Configuration " + resourcePath + " saved in: " + configFile.getAbsolutePath(), DebugLevel.NORMAL);

                return config;
            }

        } catch (IOException ex) {
            Debug.log("Error loading configuration " + configName + ": " + ex.getMessage(), DebugLevel.NORMAL);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a name that was never registered or whose registration failed.
     */
    protected final YamlDocument getConfig(String configName) {
        return configFiles.get(configName);
    }

    /**
     * Register listeners, commands, tasks and configs here through the helpers below so that
     * disable can undo them.
     */
    protected abstract void onLoad(AddonManager addonManager);
    /**
     * Called by disable only after tasks, listeners and command arguments have been removed.
     */
    protected abstract void onUnload();

    /**
     * Events are registered with TheRewards as the owning plugin, and the listener is kept so
     * disable can unregister it.
     */
    protected final void registerListener(Listener listener) {
        TheRewards.getInstance().getServer().getPluginManager().registerEvents(listener, TheRewards.getInstance());
        listeners.add(listener);
    }

    /**
     * Adds to TheRewards' shared collection of command arguments; disable later removes the same
     * object from it.
     */
    protected final void registerCommands(CommandArg commandArg) {
        TheRewards.getInstance().getCommandArgs().add(commandArg);
        commandArgs.add(commandArg);
    }

    /**
     * Delay and period are in server ticks: delay 20 and period 100 first run the task after 20
     * ticks and then every 100 ticks, until disable cancels it.
     */
    protected final BukkitTask scheduleTask(Runnable task, long delay, long period) {
        BukkitTask bukkitTask = TheRewards.getInstance().getServer().getScheduler()
                .runTaskTimer(TheRewards.getInstance(), task, delay, period);
        tasks.add(bukkitTask);
        return bukkitTask;
    }

    /**
     * The manager still holds the addon while it reloads, so disable() keeps its class loader open
     * for init to run the same instance again.
     */
    public final void reload(AddonManager addonManager) {
        if (isEnabled) {
            disable();
        }
        // init runs even when the addon was already disabled, so reload also starts an addon whose
        // earlier init failed.
        init(addonManager);
    }

    public final void disable() {
        // A second call, or a call after init failed to find the JAR, returns here without
        // touching anything.
        if (!isEnabled) return;

        Debug.log("Disabling addon: " + name, DebugLevel.NORMAL);

        // An exception in any step skips the remaining steps, including onUnload, but the finally
        // block still runs.
        try {
            Debug.log("Cancelling tasks...", DebugLevel.NORMAL);
            tasks.forEach(BukkitTask::cancel);
            // Each set is emptied after use so that a later init starts with no records left from
            // the previous run.
            tasks.clear();

            Debug.log("Unregistering listeners...", DebugLevel.NORMAL);
            // HandlerList.unregisterAll(Listener) removes the listener from every event it was
            // registered for.
            listeners.forEach(HandlerList::unregisterAll);
            listeners.clear();

            Debug.log("Removing commands...", DebugLevel.NORMAL);
            commandArgs.forEach(TheRewards.getInstance().getCommandArgs()::remove);

            Debug.log("Calling onUnload...", DebugLevel.NORMAL);
            onUnload();

        } catch (Exception ex) {
            Debug.log("Error disabling addon " + name + ": " + ex.getMessage(), DebugLevel.NORMAL);
            ex.printStackTrace();
        } finally {
            // The finally block runs even when teardown throws, so the addon always ends disabled
            // and its class loader is released once the manager no longer holds the addon.
            isEnabled = false;

            Debug.log("Addon " + name + " disabled.", DebugLevel.NORMAL);

            // Reloads keep the addon in the manager, so the loader is closed only after
            // unloadAddon has removed the addon, or when the addon was never recorded.
            if (TheRewards.getInstance().getAddonManager().getAddon(name) == null) {
                TheRewards.getInstance().getAddonManager().closeClassLoader(name);
            }
        }
    }


    public TheRewards getTheRewards() {
        return theRewards;
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change the addon's records.
     */
    public Map<String, YamlDocument> getConfigFiles() {
        return configFiles;
    }

    public Set<Listener> getListeners() {
        return listeners;
    }

    public Set<CommandArg> getCommandArgs() {
        return commandArgs;
    }

    public Set<BukkitTask> getTasks() {
        return tasks;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public File getAddonDir() {
        return addonDir;
    }

    public String getName() {
        return name;
    }
}
