package selvarel.us.therewards.libs.theAPI.commands;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A subcommand of a {@link DynamicCommand}. The arguments it receives still start with its own
 * name.
 */
public interface CommandArg {
    List<String> getNames();

    boolean allowNonPlayersToExecute();

    /**
     * DynamicCommand uses these only to filter tab completion; executeArgument must check them
     * itself.
     */
    List<String> getPermissionsToExecute();

    /**
     * The result goes back to the server as the command's result.
     */
    boolean executeArgument(CommandSender sender, String[] args);

    List<String> tabComplete(CommandSender sender, String alias, String[] args);

    default boolean isPlayer(CommandSender sender) {
        return sender instanceof Player;
    }
}
