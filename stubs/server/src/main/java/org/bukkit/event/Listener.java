// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event;

/**
 * Marks a class whose {@link EventHandler} methods the plugin manager registers.
 */
public interface Listener {
}
