/*
 * Forwards to the Bukkit scheduler with the stored plugin as owner, so cancelTasks cancels every
 * task created here in one call. runTask and runTaskLater run on the main thread;
 * runTaskAsynchronously runs off it.
 */
package selvarel.us.therewards.libs.theAPI.utilities;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server scheduler bound to one plugin.
 */
public class Scheduler {
    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public BukkitTask runTask(Runnable runnable) {
        return Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /**
     * The delay is in server ticks.
     */
    public BukkitTask runTaskLater(Runnable runnable, long delay) {
        return Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
    }

    public BukkitTask runTaskAsynchronously(Runnable runnable) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    public void cancelTasks() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
