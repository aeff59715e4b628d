/*
 * Sends the player the colour-translated text through the scheduler, after delay ticks when
 * positive and otherwise on the next tick. The null and offline check happens only when execute is
 * called, not again when the scheduled task runs.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;

/**
 * Sends the player the text, with its & and hex colours translated.
 */
public class MessageActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String message, int delay) {
        if (player == null || !player.isOnline()) return;

        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> player.sendMessage(Utils.translate(message)), delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> player.sendMessage(Utils.translate(message)));
        }
    }
}
