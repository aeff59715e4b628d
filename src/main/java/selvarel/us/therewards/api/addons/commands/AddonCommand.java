package selvarel.us.therewards.api.addons.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A subcommand of the main command supplied by an addon, registered through
 * Addon.registerAddonCommand. The arguments it receives still start with its own name.
 */
public interface AddonCommand {
    /**
     * Matched without regard to case against the first argument; when two commands share a name,
     * the first one found wins.
     */
    List<String> getNames();

    boolean allowNonPlayersToExecute();

    List<String> getPermissionsToExecute();

    boolean executeCommand(CommandSender sender, String[] args);

    /**
     * args still begins with this command's name, so its own arguments start at index 1.
     */
    List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
