/*
 * Routes plugin work either to the Folia global-region, async and entity schedulers or to the
 * classic Bukkit scheduler, chosen once at construction by probing for a Folia-only class. Each
 * run method returns the scheduler's task handle as a plain Object, which callers keep and later
 * pass to cancel. On Folia, the scheduler hands a task to a consumer, so each Runnable is wrapped
 * in a lambda that ignores it.
 */
package com.ixtatra.scheduler;

import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class SchedulerAdapter {

    private final JavaPlugin plugin;
    private final boolean isFolia;

    public SchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        // Detection happens once, and every method below branches on this cached flag.
        this.isFolia = detectFolia();
    }

    private boolean detectFolia() {
        try {
            // Loading succeeds only when the Folia regionized server class is on the classpath;
            // ClassNotFoundException means the classic scheduler applies.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public Object runTask(Runnable runnable) {
        if (isFolia) {
            // Folia has no single main thread, so main-thread work goes to the global region
            // scheduler instead.
            return plugin.getServer().getGlobalRegionScheduler().run(
                    plugin, task -> runnable.run());
        } else {
            return plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    public Object runTaskLater(Runnable runnable, long delayTicks) {
        if (isFolia) {
            return plugin.getServer().getGlobalRegionScheduler().runDelayed(
                    plugin, task -> runnable.run(), delayTicks);
        } else {
            return plugin.getServer().getScheduler()
                    .runTaskLater(plugin, runnable, delayTicks);
        }
    }

    public Object runTaskAsync(Runnable runnable) {
        if (isFolia) {
            return plugin.getServer().getAsyncScheduler().runNow(plugin, task -> runnable.run());
        } else {
            return plugin.getServer().getScheduler()
                    .runTaskAsynchronously(plugin, runnable);
        }
    }

    public Object runRepeating(Runnable runnable, long delayTicks, long periodTicks) {
        if (isFolia) {
            return plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                    plugin, task -> runnable.run(), delayTicks, periodTicks);
        } else {
            return plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, runnable, delayTicks, periodTicks);
        }
    }

    public Object runRepeatingAsync(Runnable runnable, long delayTicks, long periodTicks) {
        if (isFolia) {
            // The async scheduler works in wall-clock time; one tick is 50 ms
            long delayMs = delayTicks * 50;
            long periodMs = periodTicks * 50;
            // For example, delayTicks 20 and periodTicks 100 become 1000 ms and 5000 ms.
            return plugin.getServer().getAsyncScheduler().runAtFixedRate(
                    plugin, task -> runnable.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
        } else {
            return plugin.getServer().getScheduler()
                    .runTaskTimerAsynchronously(plugin, runnable, delayTicks, periodTicks);
        }
    }

    public Object runForEntity(org.bukkit.entity.Entity entity, Runnable runnable) {
        if (isFolia) {
            // The null argument is the retired callback; outside Folia the entity is ignored and
            // the task simply runs on the main thread.
            return entity.getScheduler().run(plugin, task -> runnable.run(), null);
        } else {
            return plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    public void cancel(Object task) {
        // Null and any handle that is not the current platform's task type are ignored.
        if (task == null) return;
        if (isFolia) {
            if (task instanceof io.papermc.paper.threadedregions.scheduler.ScheduledTask t) {
                t.cancel();
            }
        } else {
            if (task instanceof org.bukkit.scheduler.BukkitTask t) {
                t.cancel();
            }
        }
    }

    public boolean isFolia() {
        return isFolia;
    }
}
