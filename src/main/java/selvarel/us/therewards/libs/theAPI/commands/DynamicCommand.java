/*
 * Routes the command's first argument to a CommandArg, found by case-insensitive name among those
 * the provider adds to a fresh list. Empty, unknown and player-only cases go back to the provider.
 * Tab completion lists the matching names of subcommands the sender may use, then hands later
 * positions to the chosen subcommand.
 */
package selvarel.us.therewards.libs.theAPI.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A command whose first argument picks one of the provider's subcommands. The subcommands are
 * asked of the provider on every use, so ones added or removed later take effect at once.
 */
public class DynamicCommand extends AbstractCommand {
    private final CommandProvider provider;

    /**
     * Usage comes before description here but after it in the super call, which puts them into
     * AbstractCommand's order.
     */
    public DynamicCommand(String name, String usage, String description, List<String> aliases, CommandProvider provider) {
        super(name, description, usage, aliases);
        this.provider = provider;
    }

    private List<CommandArg> arguments() {
        List<CommandArg> arguments = new ArrayList<>();
        // A new list on each call, so the provider decides every time; if the provider adds
        // duplicates, the first match wins in find.
        provider.registerArguments(arguments);
        return arguments;
    }

    private CommandArg find(String name) {
        for (CommandArg argument : arguments()) {
            if (argument.getNames().stream().anyMatch(name::equalsIgnoreCase)) {
                return argument;
            }
        }
        return null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command goes to the provider and counts as handled.
        if (args.length == 0) {
            provider.handleEmptyCommand(sender, label);
            return true;
        }
        CommandArg argument = find(args[0]);
        if (argument == null) {
            provider.handleUnknownCommand(sender, args[0]);
        } else if (!(sender instanceof Player) && !argument.allowNonPlayersToExecute()) {
            provider.handleInvalidSender(sender, label, args[0]);
        } else {
            // The whole args array is passed, so args[0] is still the subcommand name; the
            // subcommand's return value goes straight back to Bukkit.
            return argument.executeArgument(sender, args);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (CommandArg argument : arguments()) {
                List<String> permissions = argument.getPermissionsToExecute();
                // An empty permission list means anyone sees the name; otherwise one held
                // permission is enough. Example: typing "re" suggests both "reload" and "reset"
                // when both are allowed.
                if (permissions.isEmpty() || permissions.stream().anyMatch(sender::hasPermission)) {
                    argument.getNames().stream()
                            .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                            .forEach(names::add);
                }
            }
            return names;
        }
        CommandArg argument = find(args[0]);
        // An unknown first argument gives no suggestions; the permission filter above is not
        // applied at later positions.
        return argument == null ? Collections.emptyList() : argument.tabComplete(sender, alias, args);
    }
}
