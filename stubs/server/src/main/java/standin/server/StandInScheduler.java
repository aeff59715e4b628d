// Part of the stand-in server, written for this project's tests and runs.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by the tick they are due: the main thread's {@link #tick()} runs the due ones in order, and
 * hands the asynchronous ones to a pool of threads.
 */
final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async #" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException here, where CraftBukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period <= 0 ? 0 : period, async);
        task.due = currentTick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            tasks.stream().filter(task -> task.due <= currentTick)
                    .sorted(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id))
                    .forEach(due::add);
            for (Task task : due) {
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(task);
            } else {
                task.run();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = add(plugin, runnable, 1, 0, true);
        synchronized (this) {
            tasks.remove(task);
        }
        pool.execute(task);
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private static final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable e) {
                StandInServer.LOG.log(Level.WARNING, "[" + plugin.getName() + "] Plugin "
                        + plugin.getDescription().getFullName() + " generated an exception while executing task " + id, e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
