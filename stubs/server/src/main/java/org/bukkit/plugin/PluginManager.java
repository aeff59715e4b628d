// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * The loaded plug-ins and the event bus, implemented by the host.
 */
public interface PluginManager {
    /** The plug-in with that name, enabled or not, or null. */
    Plugin getPlugin(String name);

    /**
     * Registers every public {@code @EventHandler} method of the listener: for its one parameter's
     * event class, the manager finds the static {@code getHandlerList()} (on the class or a superclass)
     * and registers a {@link RegisteredListener} there.
     */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one event class, as {@link #registerEvents} does per method. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /**
     * Calls the event's registered listeners in order; an exception from one is logged and the rest
     * still run.
     */
    void callEvent(Event event);
}
