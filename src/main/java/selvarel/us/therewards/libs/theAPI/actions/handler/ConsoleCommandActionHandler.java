/*
 * Dispatches the data as a console command on a scheduled tick, so it runs on the main server
 * thread. The player argument is ignored; any player name must already be in the text, for example
 * through placeholders.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

/**
 * Makes the server console run the line as a command, with the console's permissions.
 */
public class ConsoleCommandActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String command, int delay) {
        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command), delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        }
    }
}
