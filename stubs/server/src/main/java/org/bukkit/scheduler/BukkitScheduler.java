// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Tasks run on the main thread (20 ticks a second, in the order scheduled) or, for the asynchronous
 * ones, on other threads; implemented by the host. Delays and periods are in ticks.
 */
public interface BukkitScheduler {
    /** On the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** At once, on another thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Cancels every task of that plug-in. */
    void cancelTasks(Plugin plugin);
}
