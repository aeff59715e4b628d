package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.menu.PageNavigator;

/**
 * Action to show the previous page of the player's open menu ([previouspage])
 */
public class BackMenuAction implements ActionHandler {

    /**
     * Shows the previous page of the player's open menu.
     *
     * @param player the player whose menu turns a page
     * @param data   the data associated with the action (not used in this implementation)
     * @param delay  the delay associated with the action (not used in this implementation)
     */
    @Override
    public void execute (final Player player, final String data, final int delay) {
        // The lookup yields null when the player has no tracked menu; in that case there is
        // no page to turn, so the action is skipped.
        final PageNavigator navigator = TheRewards.getInstance ().getOpenMenus ().get (player);
        if (navigator != null) {
            navigator.previousPage ();
        }
    }
}
