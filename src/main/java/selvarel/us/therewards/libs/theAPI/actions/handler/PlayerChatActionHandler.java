/*
 * Makes an online player send a chat message through TheAPI's scheduler, after the given delay or
 * on the next run when delay is zero or less; a null or offline player is ignored.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

public class PlayerChatActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String message, int delay) {
        if (player == null || !player.isOnline()) return;

        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> {
                player.chat(message);
            }, delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> {
                player.chat(message);
            });
        }
    }
}
