package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.kyori.adventure.text.minimessage.MiniMessage;
import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

/**
 * BroadcastAction is an implementation of the ActionHandler interface.
 * It handles the execution of a broadcast action, sending a message to all players.
 * This class allows for delayed execution of the broadcast message.
 */
public class BroadcastAction implements ActionHandler {

    /**
     * Executes the broadcast action.
     *
     * If a delay is specified (greater than 0), the broadcast message will be sent after the specified delay.
     * Otherwise, the message will be sent immediately.
     *
     * @param player The player who triggered the action (not used for the broadcast).
     * @param data The message to broadcast.
     * @param delay The delay in ticks before the message is sent, or 0 to send immediately.
     */
    @Override
    public void execute(final Player player, final String data, final int delay) {
        // Only a positive delay is passed to runTaskLater; zero or a negative value runs the task
        // right away through runTask.
        if (delay > 0) {
            // The MiniMessage text is parsed inside the task, so a delayed broadcast reads the
            // data string only when it is finally sent.
            TheAPI.getInstance().getScheduler().runTaskLater(() ->
                    TheRewards.getInstance().adventure().all().sendMessage(MiniMessage.miniMessage().deserialize(data)), delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() ->
                    TheRewards.getInstance().adventure().all().sendMessage(MiniMessage.miniMessage().deserialize(data)));
        }
    }
}
