/*
 * Plays a sound at the player's location from a semicolon-separated spec of the form
 * name;pitch;volume, with pitch and volume defaulting to 1.0.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

public class SoundActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String data, int delay) {
        if (player == null || !player.isOnline()) return;

        String[] parts = data.split(";");
        String soundName;
        float volume = 1.0f;
        float pitch = 1.0f;

        if (parts.length >= 1) {
            soundName = parts[0];

            if (parts.length >= 2) {
                // The second field is pitch and the third is volume, so
                // "ENTITY_PLAYER_LEVELUP;1.5;0.8" gives pitch 1.5 and volume 0.8; a non-numeric
                // field throws NumberFormatException from execute itself.
                pitch = Float.parseFloat(parts[1]);
            }

            if (parts.length >= 3) {
                volume = Float.parseFloat(parts[2]);
            }
        } else {
            // Reached only when data consists solely of semicolons, since split drops trailing
            // empty strings while an empty string still yields one element.
            soundName = "BLOCK_NOTE_BLOCK_HARP";
        }

        if (delay > 0) {
            // Final copies are needed because volume and pitch are reassigned above; soundName is
            // assigned once per branch and is captured directly.
            final float finalVolume = volume;
            final float finalPitch = pitch;
            TheAPI.getInstance().getScheduler().runTaskLater(() -> {
                player.playSound(player.getLocation(), Sound.valueOf(soundName), finalVolume, finalPitch);
            }, delay);
        } else {
            final float finalVolume = volume;
            final float finalPitch = pitch;
            TheAPI.getInstance().getScheduler().runTask(() -> {
                player.playSound(player.getLocation(), Sound.valueOf(soundName), finalVolume, finalPitch);
            });
        }
    }
}
