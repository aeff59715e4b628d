// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Passes an event to a listener; the plugin manager makes one per {@code @EventHandler} method.
 */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
