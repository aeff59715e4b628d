// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    /** Says the line in chat, or runs it as a command when it starts with {@code /}. */
    void chat(String message);

    /** Runs the command line (without the {@code /}) as this player; false if unknown or it failed. */
    boolean performCommand(String command);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
