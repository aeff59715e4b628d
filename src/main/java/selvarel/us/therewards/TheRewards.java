/*
 * Bukkit plugin main class that builds its config documents, storage, reward data, commands,
 * listeners and action handlers, and releases them on shutdown. setupFiles fills conf, lang and
 * layouts, which start and reloadDynamicCommands then read, so the files must be loaded before
 * either runs. start opens the worker pool and Adventure audiences, picks MySQL or SQLite from
 * config, loads rewards, starts the day checker, optionally checks for updates and loads addons,
 * and finally registers the configurable commands. reloadDynamicCommands and registerCommand share
 * fixedRegisteredCommands, which records each command name they registered so a later reload can
 * remove it first. stop closes each resource that start created, skipping any that is still null.
 */
package selvarel.us.therewards;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.Getter;
import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import selvarel.us.therewards.actions.BackMenuAction;
import selvarel.us.therewards.actions.BroadcastAction;
import selvarel.us.therewards.actions.ClaimRewardAction;
import selvarel.us.therewards.actions.CloseMenuAction;
import selvarel.us.therewards.actions.PlayerMessageAction;
import selvarel.us.therewards.placeholders.RewardsPlaceholders;
import selvarel.us.therewards.api.TheRewardsAPI;
import selvarel.us.therewards.api.addons.AddonManager;
import selvarel.us.therewards.command.PlaytimeOpenCommand;
import selvarel.us.therewards.command.ShortenedOpenCommand;
import selvarel.us.therewards.command.StreakOpenCommand;
import selvarel.us.therewards.database.MySqlDataStore;
import selvarel.us.therewards.database.SQLiteStorage;
import selvarel.us.therewards.libs.bstats.bukkit.Metrics;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import selvarel.us.therewards.libs.theAPI.commands.AbstractCommand;
import selvarel.us.therewards.libs.theAPI.commands.DynamicCommand;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;
import selvarel.us.therewards.listeners.PlayerListener;
import selvarel.us.therewards.listeners.UpdateChecker;
import selvarel.us.therewards.manager.RewardsManager;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.menu.PageNavigator;
import selvarel.us.therewards.storage.DataStorage;
import selvarel.us.therewards.utilities.DayChecker;

/**
 * Lombok's class-level getter covers only the non-static fields; the static instance gets its
 * accessor from its own field annotation.
 */
@Getter
public class TheRewards extends DependencyLoader {
    /**
     * Renders a millisecond value with exactly two decimals, used by nanosToMillis for the startup
     * time message.
     */
    private static final DecimalFormat NUMBER_FORMAT_NANO = new DecimalFormat("0.00");

    /**
     * Stays null on servers whose version string contains "1.16.5" and after stop, so adventure()
     * throws in those states.
     */
    private BukkitAudiences adventure;
    @Getter
    private static TheRewards instance;
    /**
     * Two fixed threads with a bounded queue of 1024; once both threads are busy and the queue is
     * full, further submissions are rejected with the default abort policy rather than blocking.
     * Made in start and shut down in stop.
     */
    @Getter
    private ListeningExecutorService executor;
    /**
     * Chosen in start from config.storage_method; stop disconnects it only if it was set.
     */
    private DataStorage database;
    private final TheRewardsAPI api;
    private final RewardsManager rewardsManager;
    private YamlDocument conf;
    private YamlDocument lang;
    private YamlDocument layouts;
    private boolean updateAvailable;
    private String newUpdateVersion;
    /**
     * Filled later by the update checker's second callback, so it stays null until that callback
     * runs, and it is only requested when a newer release name was found.
     */
    private String UpdateDescription;
    private AddonManager addonManager;
    /**
     * Lower-cased names of the commands registered by the last reload, kept so the next
     * reloadDynamicCommands can remove exactly those before registering again.
     */
    private final List<String> fixedRegisteredCommands = new ArrayList<>();
    private DayChecker dayChecker;
    /**
     * Plain HashMap keyed by Player, with no synchronization of its own.
     */
    @Getter
    private final Map<Player, PageNavigator> openMenus;

    public TheRewards() {
        // Setting the static instance in the constructor lets other classes call getInstance as
        // soon as the plugin object exists, before any start logic has run.
        instance = this;
        this.rewardsManager = new RewardsManager();
        this.api = new TheRewardsAPI();
        this.openMenus = new HashMap<>();
    }

    @Override
    public void load() {

    }

    @SuppressWarnings("all")
    @Override
    public void start() {
        // Start timestamp in nanoseconds; the final console line subtracts it to report how long
        // enabling took.
        final long now = System.nanoTime();
        this.executor = MoreExecutors.listeningDecorator(new ThreadPoolExecutor(
                2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1024)));

        // On any server whose version string contains "1.16.5" no audiences are created, so code
        // that calls adventure() there gets an IllegalStateException.
        if (Bukkit.getVersion().contains("1.16.5")) {
            this.adventure = null;
        } else {
            this.adventure = BukkitAudiences.create(this);
        }
        getLogger().log(Level.INFO, "Registering Hooks...");
        final Plugin placeholderAPI = Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        // Placeholders are registered only when PlaceholderAPI is both present and enabled; a
        // present but disabled copy is treated as missing.
        if (placeholderAPI != null && placeholderAPI.isEnabled()) {
            new RewardsPlaceholders().register();
            getLogger().log(Level.INFO, "Hooked onto PlaceholderAPI");
        } else {
            getLogger().log(Level.WARNING, "PlaceholderAPI not found! Not enabling placeholders! Download and install it from https://www.spigotmc.org/resources/6245/");
        }

        AbstractCommand.enable();

        // Only "mysql", in any letter case, selects MySQL; every other value falls back to SQLite.
        // conf must already have been loaded by setupFiles.
        if(conf.getString("config.storage_method").equalsIgnoreCase("mysql")) {
            this.database = new MySqlDataStore();
        } else {
            this.database = new SQLiteStorage();
        }
        this.database.connect();

        // Rewards are loaded after the database connects, and before the example-file check below,
        // which adds to the same manager.
        rewardsManager.loadRewards();

        if(conf.getBoolean("config.metrics")) {
            getLogger().log(Level.INFO, "Thanks for enabling Metrics! The anonymous stats are appreciated");
            new Metrics(this, 0); // bStats plugin id placeholder
        }

        this.dayChecker = new DayChecker();
        dayChecker.start();

        try {
            getLogger().log(Level.INFO, "Checking for existing files...");
            File directory = getDataFolder();
            // listFiles returns null when the rewards folder is missing or cannot be read, which
            // counts the same as an empty folder here.
            File[] files = new File(directory, "rewards").listFiles();

            boolean hasFiles = files != null && files.length > 0;

            if (hasFiles) {
                getLogger().log(Level.INFO, "There are existing files, no need to create reward-example.yml.");
            } else {
                // With no reward files present, a default "reward-example" reward is added to the
                // manager and saved, so a fresh install has one file to edit.
                Rewards rewards = new Rewards("reward-example");
                getRewardsManager().addReward(rewards);
                rewards.save();
                getLogger().log(Level.INFO, "reward-example successfully created!");
            }
        } catch (Exception e) {
            // Any failure while checking or creating the example is logged and startup continues
            // without it.
            getLogger().log(Level.SEVERE, "Error checking or creating reward-example: " + e.getMessage());
        }

        if (this.conf.getBoolean("config.update_checker")) {
            UpdateChecker updateChecker = new UpdateChecker(this);
            // The fetched release name is stored even when it matches the current version; a
            // notice is printed only if it differs and the running version does not contain "DEV",
            // and only then is the release body fetched into UpdateDescription.
            updateChecker.getReleaseInfo("name", releaseName -> {
                String currentVersion = getDescription().getVersion();
                newUpdateVersion = releaseName;
                if (!currentVersion.equals(newUpdateVersion) && !getDescription().getVersion().contains("DEV")) {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&f[TheRewards] An update for &aTheRewards (" + newUpdateVersion + ") &fis available at:"));
                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&f[TheRewards] &7https://discord.example/invite/example"));
                    updateAvailable = true;
                    updateChecker.getReleaseInfo("body", body -> UpdateDescription = body);
                }
            });
        }
        // Debug output follows config.debug and defaults to off when the key is absent.
        Debug.setEnabled(conf.getBoolean("config.debug", false));
        Debug.setMinimumLevel(DebugLevel.NORMAL);

        getLogger().log(Level.INFO, "Loading addons...");
        // An addon loading failure is logged as a warning and does not stop startup, though
        // addonManager may already be assigned.
        try {
            addonManager = new AddonManager(this);
            addonManager.loadAddons();
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error loading addons: " + e.getMessage());
        }
        // Commands are registered last, after storage and rewards exist, because the command
        // handlers read data that start has just prepared.
        reloadDynamicCommands();
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&a[TheRewards] Server version: " + Bukkit.getServer().getVersion() + " " + Bukkit.getServer().getBukkitVersion()));
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&a[TheRewards] Done and enabled in %time%ms".replace("%time%", nanosToMillis(System.nanoTime() - now))));
    }

    /**
     * Divides by one million and formats to two decimals; for example 1,234,567,890 ns gives
     * 1234.56789, printed as "1234.57".
     */
    public String nanosToMillis(long nanos) {
        return NUMBER_FORMAT_NANO.format(nanos / 1000000.0d);
    }

    @Override
    public void stop() {
        // Scheduled tasks are cancelled first so none of them runs against the addons, audiences
        // or database closed below.
        this.getScheduler().cancelTasks();

        if (this.addonManager != null) {
            this.addonManager.unloadAll();
        }

        if (this.adventure != null) {
            this.adventure.close();
            // Nulling the field makes any later adventure() call fail fast instead of using closed
            // audiences.
            this.adventure = null; // prevent accidental future usage
        }
        if (this.dayChecker != null) {
            this.dayChecker.shutdown();
        }
        if (this.database != null) {
            this.database.disconnect();
        }
        if (this.executor != null) {
            // shutdown stops the pool from taking new tasks while letting queued ones finish; it
            // does not wait for them.
            this.executor.shutdown();
        }
    }

    /**
     * Returns the audiences created in start, or throws when they were never created (a 1.16.5
     * server) or were closed by stop.
     */
    public @NonNull BukkitAudiences adventure() {
        if (this.adventure == null) {
            throw new IllegalStateException("Tried to access Adventure when the plugin was disabled!");
        }

        return this.adventure;
    }

    @Override
    public void setupListener() {
        getLogger().log(Level.INFO, "Registering listeners...");
        PluginManager pm = Bukkit.getServer().getPluginManager();
        pm.registerEvents(new PlayerListener(), this);
        // This UpdateChecker is a separate instance from the one start creates for the release
        // lookup.
        pm.registerEvents(new UpdateChecker(this), this);
    }

    @Override
    public void setupCommands() {
    }

    /**
     * Can be called again after config changes: it first removes every command recorded by the
     * previous run, then registers the three optional open commands and the main command from the
     * current config.
     */
    public void reloadDynamicCommands() {
        getLogger().info("Reloading dynamic commands...");


        if (!fixedRegisteredCommands.isEmpty()) {
            getLogger().info("Removing previously registered commands: " + fixedRegisteredCommands);

            for (String cmdName : fixedRegisteredCommands) {
                AbstractCommand.removeCommand(cmdName);
            }
            // Clearing before re-registering ensures the list holds only this run's names, so
            // repeated reloads do not try to remove stale entries.
            fixedRegisteredCommands.clear();
        } else {
            getLogger().info("No previously registered commands found.");
        }

        registerCommand("config.command.shortened_open_command", ShortenedOpenCommand.class, "Open rewards menu", "Use /rewards");
        registerCommand("config.command.streak_open_command", StreakOpenCommand.class, "Open streak menu", "Use /streak");
        registerCommand("config.command.playtime_open_command", PlaytimeOpenCommand.class, "Open playtime menu", "Use /playtime");


        // The main command uses RewardsCommandProvider for its subcommands instead of a reflected
        // command class.
        if (conf.getBoolean("config.command.default.enabled")) {
            String mainCmd = conf.getString("config.command.default.name");
            List<String> aliases = conf.getStringList("config.command.default.aliases");
            getLogger().info("Registering main command: " + mainCmd + ", aliases: " + aliases);

            new DynamicCommand(
                    mainCmd,
                    "/rewards <arg>",
                    "Main rewards command",
                    aliases,
                    new RewardsCommandProvider()
            ).register();

            // Stored lower-cased, matching the names recorded by registerCommand.
            fixedRegisteredCommands.add(mainCmd.toLowerCase());
        }
    }

    /**
     * A disabled section returns before anything is registered or recorded; otherwise the name and
     * aliases come from the same config section.
     */
    private void registerCommand(String configPath, Class<?> commandClass, String description, String usage) {
        if (!conf.getBoolean(configPath + ".enabled")) {
            return;
        }

        String mainCmd = conf.getString(configPath + ".name");
        List<String> aliases = conf.getStringList(configPath + ".aliases");

        getLogger().info("Registering command: " + mainCmd + ", aliases: " + aliases);

        try {
            // Reflection needs a public constructor taking name, description, usage and aliases in
            // that order; a class without one fails here and lands in the catch.
            AbstractCommand command = (AbstractCommand)
                    commandClass.getConstructor(String.class, String.class, String.class, List.class)
                            .newInstance(mainCmd, description, usage, aliases);
            command.register();

            fixedRegisteredCommands.add(mainCmd.toLowerCase());
        } catch (Exception e) {
            // On any failure the error is logged and the name is not recorded, so the next reload
            // will not try to remove it.
            getLogger().log(Level.SEVERE, "Failed to register command: " + mainCmd + " from class " + commandClass.getSimpleName(), e);
        }
    }

    @Override
    public void setupFiles() {
        getLogger().log(Level.INFO, "Registering files...");
        try {
            // config.yml and messages.yml are created from the bundled copies when absent and
            // auto-updated using their "file-version" key.
            this.conf = YamlDocument.create(new File(this.getDataFolder(), "config.yml"), this.getResource("config.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("file-version")).build());
            this.lang = YamlDocument.create(new File(this.getDataFolder(), "messages.yml"), this.getResource("messages.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("file-version")).build());
            // Routes under which user entries are kept untouched when layouts.yml is updated, so
            // custom items and reward slots are not reset to the bundled layout.
            Set<String> inventories = new HashSet<>();
            inventories.add("inventories.rewards.custom-items");
            inventories.add("inventories.streak.rewards.days");
            inventories.add("inventories.streak.custom-items");
            inventories.add("inventories.playtime.rewards.times");
            inventories.add("inventories.playtime.custom-items");
            // With defaults turned off, keys missing from the user's layouts.yml are not filled in
            // from the bundled copy when read. The ignored routes apply to version "3" with '.' as
            // separator, and keep-all retains keys the bundled file lacks.
            this.layouts = YamlDocument.create(new File(this.getDataFolder(), "layouts.yml"), this.getResource("layouts.yml"),
                    GeneralSettings.builder()
                            .setUseDefaults(false).build(),
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().addIgnoredRoutes("3", inventories, '.').setKeepAll(true).setVersioning(new BasicVersioning("file-version")).build());
        } catch (IOException e) {
            // A config that cannot be read or written aborts setup by rethrowing unchecked.
            throw new RuntimeException(e);
        }

        // Created here so start can list it and save the example reward into it.
        File folder = new File(getDataFolder(), "rewards");
        if (!folder.exists()) {
            // mkdirs returning false is only logged; start then finds no files and still tries to
            // save the example.
            boolean created = folder.mkdirs();
            if (created) {
                getLogger().info("Folder 'rewards' successfully created.");
            } else {
                getLogger().warning("The folder could not be created 'rewards'.");
            }
        }
    }

    @Override
    public void setupActions() {
        getLogger().log(Level.INFO, "Registering Actions...");
        // Registers the handler for each action tag as written here; a tag used in a menu that is
        // not among these keys has no handler in this list.
        this.getActionExecutor().getActionHandlers().put("[openmenu]", new ClaimRewardAction());
        this.getActionExecutor().getActionHandlers().put("[minimessage]", new PlayerMessageAction());
        this.getActionExecutor().getActionHandlers().put("[minibroadcast]", new BroadcastAction());
        this.getActionExecutor().getActionHandlers().put("[nextpage]", new CloseMenuAction());
        this.getActionExecutor().getActionHandlers().put("[previouspage]", new BackMenuAction());
    }
}
