// Stand-in for the Paper API: runs tasks on server ticks (20 a second). Async tasks run on the
// same ticks. It also serves the Folia scheduler types, which only the plugin's Folia branch names.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler implements GlobalRegionScheduler, AsyncScheduler, EntityScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public static final class Task implements BukkitTask, ScheduledTask {
        private final Consumer<Task> body;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Consumer<Task> body, long nextRun, long period) {
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private Task schedule(Consumer<Task> body, long delay, long period) {
        Task task = new Task(body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs every task that is due on the next tick. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) continue;
            if (task.period > 0) task.nextRun += task.period;
            else task.cancelled = true;
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                System.err.println("Task threw an exception on tick " + currentTick);
                e.printStackTrace();
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(t -> task.run(), 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(t -> task.run(), delay, 0); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTask(plugin, task); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    // ─── Folia ────────────────────────────────────────────────────────────

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(task::accept, 1, 0); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return schedule(task::accept, delay, 0); }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        return schedule(task::accept, delay, Math.max(1, period));
    }

    /**
     * Folia's AsyncScheduler starts this task at once on another thread; here it waits for the
     * next tick, as run does.
     */
    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return run(plugin, task); }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        // One tick is 50 ms.
        return runAtFixedRate(plugin, task, unit.toMillis(delay) / 50, unit.toMillis(period) / 50);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return run(plugin, task); }
}
