// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

/**
 * Adventure's Bukkit platform asks it for the data version to pick its JSON format.
 */
public interface UnsafeValues {
    /** The world data version, 3955 for 1.21.1. */
    int getDataVersion();
}
