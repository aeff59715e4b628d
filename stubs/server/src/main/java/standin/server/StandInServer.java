// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: the working directory is the server folder. Loads the built-in plug-ins and the jars
 * in plugins/, then runs the console lines and the scheduler on the main thread, 20 ticks a second.
 */
public final class StandInServer implements Server {
    static final PrintStream OUT = System.out;
    static final Logger LOG = Logger.getLogger("Minecraft");

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    final StandInPluginManager pluginManager = new StandInPluginManager();
    final StandInScheduler scheduler = new StandInScheduler();
    final StandInCommandMap commandMap = new StandInCommandMap();
    final World world = () -> "world";
    private final ConsoleCommandSender console = new Console();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        long start = System.nanoTime();
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new LineHandler());
        System.setErr(OUT);
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        LOG.info("Starting stand-in server version " + server.getVersion());
        server.loadPlugins();
        LOG.info(String.format("Done (%.1fs)! Type \"stop\" to stop the server", (System.nanoTime() - start) / 1e9));
        Thread reader = new Thread(server::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.run();
    }

    /** Prints the text, colour codes stripped, one line per text line, each after the prefix. */
    static void print(String prefix, String text) {
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n", -1)) {
            OUT.println(prefix + line);
        }
    }

    static void print(String text) {
        print("", text);
    }

    private void loadPlugins() throws Exception {
        File folder = new File("plugins");
        folder.mkdirs();
        Builtins.start(this);
        List<PluginDescriptionFile> descriptions = new ArrayList<>();
        Map<PluginDescriptionFile, File> jars = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) {
            try (JarFile jarFile = new JarFile(jar); InputStream in = jarFile.getInputStream(jarFile.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                descriptions.add(description);
                jars.put(description, jar);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load '" + jar + "' in folder 'plugins'", e);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        while (!descriptions.isEmpty()) {
            // Hard and soft dependencies order the load, but loadbefore entries in plugin.yml are
            // ignored, which Bukkit's plug-in manager honours.
            PluginDescriptionFile next = descriptions.stream().filter(d -> descriptions.stream()
                    .noneMatch(o -> d.getDepend().contains(o.getName()) || d.getSoftDepend().contains(o.getName())))
                    .findFirst().orElse(descriptions.get(0));
            descriptions.remove(next);
            if (next.getDepend().stream().anyMatch(name -> pluginManager.getPlugin(name) == null)) {
                LOG.severe("Could not load '" + jars.get(next) + "': unknown dependency in " + next.getDepend());
                continue;
            }
            try {
                LOG.info("[" + next.getName() + "] Loading server plugin " + next.getFullName());
                PluginClassLoader loader = new PluginClassLoader(new URL[] {jars.get(next).toURI().toURL()},
                        StandInServer.class.getClassLoader(), next, new File(folder, next.getName()));
                JavaPlugin plugin = (JavaPlugin) Class.forName(next.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                pluginManager.plugins.put(next.getName(), plugin);
                plugin.onLoad();
                loaded.add(plugin);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Could not load '" + jars.get(next) + "' in folder 'plugins'", e);
            }
        }
        for (JavaPlugin plugin : loaded) {
            LOG.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
            try {
                // setEnabled is called directly, so no PluginEnableEvent is fired, unlike Bukkit's
                // plug-in loader, which fires one when it enables a plug-in.
                plugin.setEnabled(true);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
                disable(plugin);
            }
        }
    }

    /**
     * As with enabling, no PluginDisableEvent is fired here, where Bukkit's plug-in loader fires
     * one when it disables a plug-in.
     */
    private void disable(Plugin plugin) {
        try {
            if (plugin instanceof JavaPlugin javaPlugin) {
                javaPlugin.setEnabled(false);
            } else {
                ((Builtins.BuiltinPlugin) plugin).enabled = false;
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        pluginManager.unregisterServices(plugin);
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Console input failed", e);
        }
        lines.add("stop");
    }

    /** The main thread: console lines as they come, and a tick every 50 ms. */
    private void run() throws InterruptedException {
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                try {
                    runLine(line.stripLeading().replace("\r", ""));
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Console line '" + line + "' failed", e);
                }
            } else {
                // 50 ms a tick; more than 2 s behind, the missed ticks are skipped.
                nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime() - 2_000_000_000L);
                for (StandInPlayer player : getOnlinePlayers()) {
                    player.account.incrementStatistic(Statistic.PLAY_ONE_MINUTE, 1);
                }
                scheduler.tick();
            }
        }
    }

    /** Runs one console line: a host verb, or else a console command. */
    private void runLine(String line) {
        String[] words = line.split(" ", 3);
        StandInPlayer player = words.length > 1 ? online.get(words[1].toLowerCase()) : null;
        boolean needsPlayer = List.of("quit", "as", "tab", "show", "click", "close").contains(words[0]);
        if (line.isEmpty()) {
            return;
        } else if (needsPlayer && player == null) {
            print("No player " + (words.length > 1 ? words[1] : "") + " is online");
        } else if (words[0].equals("stop")) {
            stop();
        } else if (words[0].equals("join") && words.length > 1) {
            StandInPlayer.join(this, words[1]);
        } else if (words[0].equals("op") && words.length > 1) {
            account(words[1]).op = true;
            LOG.info("Made " + words[1] + " a server operator");
        } else if (words[0].equals("quit")) {
            player.quit();
        } else if (words[0].equals("as") && words.length > 2) {
            player.chat(words[2]);
        } else if (words[0].equals("tab") && words.length > 2) {
            String partial = words[2].startsWith("/") ? words[2].substring(1) : words[2];
            print("[tab] " + String.join(", ", commandMap.tabComplete(player, partial)));
        } else if (words[0].equals("show")) {
            player.show();
        } else if (words[0].equals("click") && words.length > 2) {
            String[] click = words[2].split(" ");
            player.click(Integer.parseInt(click[0]), click.length > 1 ? click[1] : "left");
        } else if (words[0].equals("close")) {
            player.closeInventory();
        } else {
            commandMap.dispatch(console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    void stop() {
        LOG.info("Stopping server");
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins.values());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            if (plugin.isEnabled()) {
                LOG.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
                disable(plugin);
            }
        }
        print("Server stopped");
        OUT.flush();
        System.exit(0);
    }

    Account account(String name) {
        return accounts.computeIfAbsent(name.toLowerCase(), key -> new Account(name));
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // A fixed copy is returned, so it does not follow later joins and quits, unlike
        // CraftBukkit, whose collection is an unmodifiable live view of the online players.
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, where a real server reports its online-mode setting.
        return false;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, in any case, is found; Bukkit's getPlayer(String) also falls back to
        // the online player whose name begins with the given text, choosing the one closest in
        // length.
        return online.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : account(name);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        LOG.info(sender.getName() + " issued server command: /" + commandLine);
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public int broadcastMessage(String message) {
        Collection<StandInPlayer> players = getOnlinePlayers();
        // Every online player gets the message with no check of the bukkit.broadcast.user
        // permission, which Bukkit's broadcastMessage uses to choose recipients; the console is
        // messaged here but not counted in the result.
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File("plugins", "update");
    }

    @Override
    public ItemFactory getItemFactory() {
        return material -> material.isAir() ? null : new StandInMeta();
    }

    @Override
    public UnsafeValues getUnsafe() {
        return () -> 3955;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(owner, size, title, InventoryType.CHEST);
    }

    /** The offline record of a player: identity, op, granted nodes and statistics. */
    static final class Account implements OfflinePlayer {
        final String name;
        final UUID uuid;
        final Set<String> permissions = ConcurrentHashMap.newKeySet();
        final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
        volatile boolean op;
        volatile boolean playedBefore;
        volatile StandInPlayer player;

        Account(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return player != null;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public int getStatistic(Statistic statistic) {
            return statistics.getOrDefault(statistic, 0);
        }

        @Override
        public void incrementStatistic(Statistic statistic, int amount) {
            change(statistic, amount);
        }

        @Override
        public void decrementStatistic(Statistic statistic, int amount) {
            change(statistic, -amount);
        }

        /** As on a real server: a positive amount, and never below zero. */
        private void change(Statistic statistic, int amount) {
            // Only a zero amount is refused, so a negative increment acts as a decrement as long
            // as the total stays 0 or more; Bukkit refuses any amount that is not positive, and
            // also refuses a statistic that needs an extra argument such as a material or entity
            // type.
            if (amount == 0 || getStatistic(statistic) + amount < 0) {
                throw new IllegalArgumentException("Amount must be greater than 0 and the value must stay 0 or more");
            }
            statistics.merge(statistic, amount, Integer::sum);
        }
    }

    /** The console: messages are logged, stripped; it has every permission. */
    static final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                LOG.info(line);
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted, even one declared with a default of false; in Bukkit the
            // console is an operator, so an unset node follows its declared default, and a
            // default-false node is refused.
            return true;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    Console.this.sendMessage(BaseComponent.toPlainText(components));
                }
            };
        }
    }

    /** {@code [HH:mm:ss LEVEL]: message}, colour codes stripped, then the stack trace if any. */
    static final class LineHandler extends Handler {
        LineHandler() {
            setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    StringBuilder text = new StringBuilder(String.format("[%tT %s]: %s", record.getMillis(),
                            record.getLevel().getName(), formatMessage(record)));
                    if (record.getThrown() != null) {
                        StringWriter trace = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(trace));
                        text.append('\n').append(trace.toString().stripTrailing());
                    }
                    return text.toString();
                }
            });
        }

        @Override
        public void publish(LogRecord record) {
            if (isLoggable(record)) {
                synchronized (OUT) {
                    print(getFormatter().format(record));
                }
            }
        }

        @Override
        public void flush() {
            OUT.flush();
        }

        @Override
        public void close() {
        }
    }
}
