// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

public enum Statistic {
    /** Despite the name, counted in ticks. */
    PLAY_ONE_MINUTE
}
