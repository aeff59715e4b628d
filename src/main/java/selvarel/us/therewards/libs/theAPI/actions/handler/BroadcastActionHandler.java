/*
 * Broadcasts the colour-translated text to the whole server through the plugin scheduler. It runs
 * after the given number of ticks, or on the next tick when the delay is zero or negative. The
 * player argument is not used, so it may be null.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;

/**
 * Sends every online player the text, with its & and hex colours translated.
 */
public class BroadcastActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String message, int delay) {
        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> Bukkit.broadcastMessage(Utils.translate(message)), delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> Bukkit.broadcastMessage(Utils.translate(message)));
        }
    }
}
