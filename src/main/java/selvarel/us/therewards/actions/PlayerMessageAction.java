package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.kyori.adventure.text.minimessage.MiniMessage;
import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

/**
 * PlayerMessageAction is an implementation of the ActionHandler interface.
 * It handles the execution of a player message action, sending a message to a specific player.
 * This class allows for delayed execution of the message sending.
 */
public class PlayerMessageAction implements ActionHandler {

    /**
     * Executes the player message action.
     *
     * If a delay is specified (greater than 0), the message will be sent after the specified delay.
     * Otherwise, the message will be sent immediately.
     *
     * @param player The player to whom the message will be sent.
     * @param data The message to send to the player.
     * @param delay The delay in ticks before the message is sent, or 0 to send immediately.
     */
    @Override
    public void execute(final Player player, final String data, final int delay) {
        // Only a positive delay waits; zero or a negative value sends the message on the next
        // scheduler run.
        if (delay > 0) {
            // The message goes through the adventure audience for this one player, and the
            // MiniMessage parsing happens when the task runs.
            TheAPI.getInstance().getScheduler().runTaskLater(() ->
                    TheRewards.getInstance().adventure().player(player).sendMessage(MiniMessage.miniMessage().deserialize(data)), delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() ->
                    TheRewards.getInstance().adventure().player(player).sendMessage(MiniMessage.miniMessage().deserialize(data)));
        }
    }
}
