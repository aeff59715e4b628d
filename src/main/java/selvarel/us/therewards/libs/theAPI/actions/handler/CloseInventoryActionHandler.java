/*
 * Closes the given player's inventory on a later tick through the plugin scheduler, waiting the
 * delay when it is positive. Null or offline players are ignored at call time; the online check is
 * not repeated when the task runs.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

/**
 * Closes the player's open inventory, such as a menu.
 */
public class CloseInventoryActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String data, int delay) {
        if (player == null || !player.isOnline()) return;

        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(player::closeInventory, delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(player::closeInventory);
        }
    }
}
