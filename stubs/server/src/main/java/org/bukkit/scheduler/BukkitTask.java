// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** Stops the task from running again; a run in progress finishes. */
    void cancel();
}
