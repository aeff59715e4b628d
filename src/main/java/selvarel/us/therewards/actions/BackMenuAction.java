package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.menu.MenuNavigator;

/**
 * Action to navigate back to the previous menu
 */
public class BackMenuAction implements ActionHandler {

    /**
     * Executes the action to navigate back to the previous menu.
     *
     * @param player the player to navigate back to the previous menu for
     * @param data   the data associated with the action (not used in this implementation)
     * @param delay  the delay associated with the action (not used in this implementation)
     */
    @Override
    public void execute (final Player player, final String data, final int delay) {
        // The lookup yields null when the player has no tracked menu; in that case there is
        // nothing to go back from, so the action is skipped.
        final MenuNavigator navigator = TheRewards.getInstance ().getOpenMenus ().get (player);
        if (navigator != null) {
            navigator.back ();
        }
    }
}
