// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * The server's commands by lower-cased name, alias and {@code prefix:name}; run and tab-completed here.
 */
final class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        // Bukkit lets a name displace an earlier alias; here the first entry always keeps the key.
        boolean registered = known.putIfAbsent(name, command) == null;
        known.put(prefix + ":" + name, command);
        for (String alias : command.getAliases()) {
            alias = alias.toLowerCase(Locale.ROOT).trim();
            known.putIfAbsent(alias, command);
            known.put(prefix + ":" + alias, command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }

    /** Runs the line (without the slash) as the sender; false if the command is unknown or failed. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = known.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // As for any command that is not a plugin.yml command, the result is not acted on.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            return true;
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in " + command, e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions of the line's last word: command names (with the slash) or the command's own. */
    List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            // Bukkit skips commands the sender may not use and adds the slash only for players.
            return known.keySet().stream().filter(name -> name.startsWith(line.toLowerCase(Locale.ROOT)))
                    .sorted().map(name -> "/" + name).toList();
        }
        Command command = known.get(line.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null) {
            return new ArrayList<>();
        }
        try {
            List<String> completions = command.tabComplete(sender, line.substring(0, space),
                    line.substring(space + 1).split(" ", -1));
            return completions == null ? new ArrayList<>() : completions;
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            return new ArrayList<>();
        }
    }
}
