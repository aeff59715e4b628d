package selvarel.us.therewards.actions;

import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.menu.PagedMenu;
import selvarel.us.therewards.menu.PlaytimeMenu;
import selvarel.us.therewards.menu.StreakMenu;

/**
 * Action to open specific reward menus based on the provided data
 */
public class ClaimRewardAction implements ActionHandler {

    /**
     * Executes the action to open specific reward menus.
     *
     * @param player The player who triggered the action
     * @param data   The type of menu to open ("rewards", "streak", or "playtime")
     * @param delay  The delay in ticks before opening the menu
     */
    @Override
    public void execute(final Player player, final String data, final int delay) {
        // Unknown menu types fall through to the empty default and open nothing; a null data
        // string would throw here, since a switch on a String throws on null.
        switch (data) {
            case "rewards" -> {
                if (delay > 0) {
                    // Menus are always opened through the scheduler and always start at page 1; a
                    // delay of zero or below opens on the next run instead of after a wait.
                    TheRewards.getInstance().getScheduler().runTaskLater(() -> new PagedMenu(player).setPage(1), delay);
                } else {
                    TheRewards.getInstance().getScheduler().runTask(() -> new PagedMenu(player).setPage(1));
                }
            }
            case "streak" -> {
                if (delay > 0) {
                    TheRewards.getInstance().getScheduler().runTaskLater(() -> new StreakMenu(player).setPage(1), delay);
                } else {
                    TheRewards.getInstance().getScheduler().runTask(() -> new StreakMenu(player).setPage(1));
                }
            }
            case "playtime" -> {
                if (delay > 0) {
                    TheRewards.getInstance().getScheduler().runTaskLater(() -> new PlaytimeMenu(player).setPage(1), delay);
                } else {
                    TheRewards.getInstance().getScheduler().runTask(() -> new PlaytimeMenu(player).setPage(1));
                }
            }
            // Left empty on purpose so that a misspelled menu type is ignored silently.
            default -> {
            }
        }
    }
}
