// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event;

/**
 * An event. Each concrete event class keeps one static {@link HandlerList}, returned both by
 * {@link #getHandlers()} and by a static {@code getHandlerList()} method, which the plugin manager
 * looks up by reflection when it registers a listener for that class.
 */
public abstract class Event {
    public abstract HandlerList getHandlers();

    /** An inventory event's outcome. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
