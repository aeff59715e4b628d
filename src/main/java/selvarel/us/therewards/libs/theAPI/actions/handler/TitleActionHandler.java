/*
 * Shows a title and subtitle to an online player from a semicolon-separated spec
 * title;subtitle;fadeIn;stay;fadeOut, with both texts passed through Utils.translate only when the
 * scheduled task runs.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;

public class TitleActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String data, int delay) {
        if (player == null || !player.isOnline()) return;

        String[] parts = data.split(";");
        String title = "";
        String subtitle = "";
        // Bukkit title timings are in ticks: by default 10 in, 20 shown, 10 out, and any field
        // left off keeps its default.
        int fadeIn = 10;
        int stay = 20;
        int fadeOut = 10;

        if (parts.length >= 1) {
            title = parts[0];

            // Empty middle fields are kept by split, so "&aHi;;5" gives subtitle "" and fadeIn 5,
            // with stay and fadeOut at their defaults.
            if (parts.length >= 2) {
                subtitle = parts[1];
            }

            if (parts.length >= 3) {
                // A non-numeric timing throws NumberFormatException from execute before anything
                // is scheduled.
                fadeIn = Integer.parseInt(parts[2]);
            }

            if (parts.length >= 4) {
                stay = Integer.parseInt(parts[3]);
            }

            if (parts.length >= 5) {
                fadeOut = Integer.parseInt(parts[4]);
            }
        }

        // Copies to finals are needed because the originals are reassigned, and the lambdas below
        // can capture only effectively final values.
        final String finalTitle = title;
        final String finalSubtitle = subtitle;
        final int finalFadeIn = fadeIn;
        final int finalStay = stay;
        final int finalFadeOut = fadeOut;

        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> {
                player.sendTitle(Utils.translate(finalTitle), Utils.translate(finalSubtitle), finalFadeIn, finalStay, finalFadeOut);
            }, delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> {
                player.sendTitle(Utils.translate(finalTitle), Utils.translate(finalSubtitle), finalFadeIn, finalStay, finalFadeOut);
            });
        }
    }
}
