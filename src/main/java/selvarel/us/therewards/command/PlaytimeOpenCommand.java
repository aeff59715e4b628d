/*
 * Opens the playtime reward menu for the player who ran the command. A console sender only gets a
 * message. A player must pass the optional permission gate and must not be in a world listed under
 * config.disable_worlds. Then a PlaytimeMenu is built, shown from page 1, and a confirmation
 * message is sent.
 */
package selvarel.us.therewards.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.commands.AbstractCommand;
import selvarel.us.therewards.menu.PlaytimeMenu;
import selvarel.us.therewards.utilities.PluginUtils;

public class PlaytimeOpenCommand extends AbstractCommand {

    private final TheRewards plugin = TheRewards.getInstance();

    public PlaytimeOpenCommand(String label, String description, String usageMessage, List<String> aliases) {
        super(label, description, usageMessage, aliases);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives a typed Player for the rest of the method, which returns true
        // on every path.
        if (!(sender instanceof Player player)) {
            PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.PLAYTIME_OPEN_CONSOLE", plugin.getLang());
            return true;
        }

        boolean needPermissions = plugin.getConfig().getBoolean("config.command.playtime_open_command.need_permissions");
        String permission = plugin.getConfig().getString("config.command.playtime_open_command.permission");
        // The permission test runs before the world test, so a player who fails it never reaches
        // the disabled-world message.
        if (needPermissions && !PluginUtils.hasPermission(player, permission)) {
            return true;
        }

        if (plugin.getConf().getStringList("config.disable_worlds").contains(player.getWorld().getName())) {
            PluginUtils.sendMessage(player, "MESSAGES.COMMANDS.NO_USAGE_IN_WORLD", plugin.getLang());
            return true;
        }
        new PlaytimeMenu(player).setPage(1);

        PluginUtils.sendMessage(sender, "MESSAGES.COMMANDS.PLAYTIME_OPEN", plugin.getLang());
        return true;
    }

}
