// Stand-in for the Paper server: tasks run on the server's ticks; a disabled plug-in's tasks are refused.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private static final class Task {
        final Plugin plugin;
        final Runnable action;
        final long period;
        long next;

        Task(Plugin plugin, Runnable action, long next, long period) {
            this.plugin = plugin;
            this.action = action;
            this.next = next;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    /** Runs the task after delay ticks (at least one), then every period ticks when period is positive. */
    public synchronized void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public void tick(long now) {
        List<Task> due;
        synchronized (this) {
            tick = now;
            due = tasks.stream().filter(task -> task.next <= now).toList();
            tasks.removeIf(task -> task.next <= now && task.period <= 0);
            due.forEach(task -> task.next += task.period);
        }
        for (Task task : due) {
            if (task.plugin.isEnabled()) task.action.run();
        }
    }
}
