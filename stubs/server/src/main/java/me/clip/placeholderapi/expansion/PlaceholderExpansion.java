// Part of the stand-in of PlaceholderAPI's API, written for this project's tests and runs.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

/**
 * Fills the placeholders {@code %identifier_params%} of one identifier.
 */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        // Always true here; PlaceholderAPI's default checks the required plugin.
        return true;
    }

    /** The value of {@code %identifier_params%} for the player, or null to leave the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** False when it cannot register or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
