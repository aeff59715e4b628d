package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.menu.PageNavigator;

/**
 * Action to show the next page of the player's open menu ([nextpage])
 */
public class CloseMenuAction implements ActionHandler {

    /**
     * Shows the next page of the player's open menu.
     *
     * @param player the player whose menu turns a page
     * @param data   the data associated with the action (not used in this implementation)
     * @param delay  the delay associated with the action (not used in this implementation)
     */
    @Override
    public void execute (final Player player, final String data, final int delay) {
        // Players without an open menu have no navigator entry, so the action does nothing for
        // them instead of failing.
        final PageNavigator navigator = TheRewards.getInstance ().getOpenMenus ().get (player);
        if (navigator != null) {
            navigator.nextPage ();
        }
    }
}
