// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;

/**
 * What a typical server also has installed: Vault, whose Permission service grants nodes to the
 * stand-in players, and PlaceholderAPI, with its console command {@code papi parse <player> <text>}.
 */
final class Builtins {
    private Builtins() {
    }

    static void start(StandInServer server) {
        BuiltinPlugin vault = new BuiltinPlugin(server, "Vault", "1.7.3-standin");
        server.pluginManager.register(Permission.class, new Permission() {
            @Override
            public String getName() {
                return "StandIn";
            }

            @Override
            public boolean playerHas(Player player, String permission) {
                return player.hasPermission(permission);
            }

            @Override
            public boolean playerAdd(Player player, String permission) {
                // Unlike Vault, which passes the node to a permission plug-in and returns its
                // answer, this grants it on the account itself, lower-cased and for no world, and
                // always returns true.
                server.account(player.getName()).permissions.add(permission.toLowerCase(Locale.ROOT));
                return true;
            }
        }, vault, ServicePriority.Normal);
        BuiltinPlugin placeholderApi = new BuiltinPlugin(server, "PlaceholderAPI", "2.11.6-standin");
        server.commandMap.register("placeholderapi", new Command("papi", "PlaceholderAPI", "/papi parse <player> <text>", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // Only the parse subcommand exists here, and anything else or fewer than three
                // words returns false, whereas PlaceholderAPI itself has many subcommands.
                if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                    return false;
                }
                Player player = Bukkit.getPlayer(args[1]);
                if (player == null) {
                    sender.sendMessage("Failed to find player: " + args[1]);
                } else {
                    sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
                }
                return true;
            }
        });
    }

    /** A plug-in built into the host: enabled from the start. */
    static final class BuiltinPlugin implements Plugin {
        final PluginDescriptionFile description;
        final Server server;
        final Logger logger;
        volatile boolean enabled = true;

        BuiltinPlugin(StandInServer server, String name, String version) {
            this.server = server;
            String yaml = "name: " + name + "\nversion: " + version + "\nmain: " + Builtins.class.getName();
            this.description = new PluginDescriptionFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
            this.logger = Logger.getLogger(name);
            server.pluginManager.plugins.put(name, this);
            StandInServer.LOG.info("[" + name + "] Enabling " + description.getFullName() + " (built into the stand-in server)");
        }

        @Override
        public String getName() {
            return description.getName();
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public File getDataFolder() {
            return new File("plugins", getName());
        }

        @Override
        public Server getServer() {
            return server;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }
}
