/*
 * Prints lines through the server logger when the static enabled flag is on and the line's level
 * is at or above minimumLevel. Both settings are shared static state, and enabled starts false, so
 * nothing prints until setEnabled(true).
 */
package selvarel.us.therewards.libs.theAPI.utilities;

import org.bukkit.Bukkit;

import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;

/**
 * Debug lines, printed to the console only while debugging is enabled.
 */
public final class Debug {
    private static boolean enabled;
    private static DebugLevel minimumLevel = DebugLevel.NORMAL;

    private Debug() {
    }

    public static void setEnabled(boolean enabled) {
        Debug.enabled = enabled;
    }

    public static void setMinimumLevel(DebugLevel level) {
        minimumLevel = level;
    }

    public static void log(String message, DebugLevel level) {
        // This compares enum order; with NORMAL as the only level, every line passes once
        // debugging is enabled.
        if (enabled && level.compareTo(minimumLevel) >= 0) {
            Bukkit.getLogger().info("[Debug] " + message);
        }
    }
}
