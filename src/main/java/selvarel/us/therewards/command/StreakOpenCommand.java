/*
 * Opens the streak reward menu at page 1 for the player who ran the command. Non-players only get
 * a console message. A player passes the optional permission gate from
 * config.command.streak_open_command and a disabled-world check, and then a StreakMenu is built
 * and a confirmation is sent.
 */
package selvarel.us.therewards.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import selvarel.us.therewards.menu.StreakMenu;
import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.AbstractCommand;
import selvarel.us.therewards.utilities.PluginUtils;

public class StreakOpenCommand extends AbstractCommand {

    private final TheRewards plugin = TheRewards.getInstance();

    public StreakOpenCommand(String label, String description, String usageMessage, List<String> aliases) {
        super(label, description, usageMessage, aliases);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.STREAK_OPEN_CONSOLE", plugin.getLang());
            return true;
        }

        boolean needPermissions = plugin.getConfig().getBoolean("config.command.streak_open_command.need_permissions");
        String permission = plugin.getConfig().getString("config.command.streak_open_command.permission");
        // This method sends nothing itself when the permission check fails, and that check comes
        // before the world check.
        if (needPermissions && !PluginUtils.hasPermission(player, permission)) {
            return true;
        }
        // The world name must match an entry in the list exactly.
        if (plugin.getConf().getStringList("config.disable_worlds").contains(player.getWorld().getName())) {
            PluginUtils.sendMessage(player, "MESSAGES.COMMANDS.NO_USAGE_IN_WORLD", plugin.getLang());
            return true;
        }
        // Pages are numbered from 1.
        new StreakMenu(player).setPage(1);

        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.STREAK_OPEN", plugin.getLang());
        return true;
    }

}
