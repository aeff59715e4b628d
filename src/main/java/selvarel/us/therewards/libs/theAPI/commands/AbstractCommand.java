/*
 * Wraps a subclass's CommandExecutor and TabCompleter methods in an anonymous Command and adds it
 * to the server's command map, with the plugin's lower-case name as fallback prefix. The static
 * commandMap is shared by every instance. enable must be called before any register or
 * removeCommand, since both dereference it.
 */
package selvarel.us.therewards.libs.theAPI.commands;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import selvarel.us.therewards.libs.theAPI.TheAPI;

/**
 * A command registered in the server's command map at run time, so it needs no plugin.yml entry
 * and can be removed again.
 */
public abstract class AbstractCommand implements CommandExecutor, TabCompleter {
    /**
     * Set only by enable; null until then.
     */
    private static CommandMap commandMap;
    private final String label;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    public AbstractCommand(String label, String description, String usageMessage, List<String> aliases) {
        this.label = label;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = aliases;
    }

    public static void enable() {
        commandMap = Bukkit.getServer().getCommandMap();
    }

    public void register() {
        // Command's constructor takes name, description, usage and aliases in that order, and the
        // fields are passed to match.
        Command command = new Command(label, description, usageMessage, aliases) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return onCommand(sender, this, commandLabel, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                List<String> completions = onTabComplete(sender, this, alias, args);
                // Null becomes an empty list, since Command.tabComplete is expected to return a
                // list rather than null.
                return completions == null ? Collections.emptyList() : completions;
            }
        };
        // The prefix also makes the command reachable as "pluginname:label", where pluginname is
        // the lower-cased plugin name.
        commandMap.register(TheAPI.getInstance().getName().toLowerCase(), command);
    }

    /**
     * Removes the command with this name, its aliases and its prefixed names.
     */
    public static void removeCommand(String name) {
        Map<String, Command> knownCommands = commandMap.getKnownCommands();
        Command command = knownCommands.get(name);
        if (command != null) {
            // Removes every key mapped to this same Command object, which covers aliases and
            // prefixed forms; identity comparison leaves other commands of the same name alone.
            knownCommands.values().removeIf(known -> known == command);
            command.unregister(commandMap);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // By default there are no suggestions; subclasses override this.
        return null;
    }
}
