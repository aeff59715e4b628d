package selvarel.us.therewards.libs.theAPI.actions;

import org.bukkit.entity.Player;

/**
 * Runs the part of an action line that follows its tag.
 */
public interface ActionHandler {
    /**
     * The delay is in ticks. ActionExecutor always passes 0 and does the delaying itself.
     */
    void execute(Player player, String data, int delay);
}
