// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event;

/**
 * The order listeners are called in: LOWEST first, MONITOR last.
 */
public enum EventPriority {
    LOWEST,
    /**
     * Bukkit also has LOW, HIGH and HIGHEST between these.
     */
    NORMAL,
    MONITOR
}
