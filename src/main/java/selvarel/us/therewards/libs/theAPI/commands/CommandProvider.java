package selvarel.us.therewards.libs.theAPI.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Supplies the subcommands of a {@link DynamicCommand} and its answers when none applies.
 */
public interface CommandProvider {
    /**
     * Called on every command use and every tab completion; it must add the subcommands to the
     * given list, which starts out empty.
     */
    void registerArguments(List<CommandArg> args);

    void handleEmptyCommand(CommandSender sender, String label);

    void handleInvalidSender(CommandSender sender, String label, String argName);

    void handleUnknownCommand(CommandSender sender, String input);
}
