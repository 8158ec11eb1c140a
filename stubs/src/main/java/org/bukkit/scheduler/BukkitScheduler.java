// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the server thread, one
// tick() at a time; tasks handed in from other threads run on the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    private final Queue<Task> handedIn = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public void runTask(Plugin plugin, Runnable task) { handedIn.add(new Task(plugin, task, currentTick + 1, 0)); }

    /** A delay of 0 runs the task on the next tick; a period of N ticks repeats it every N ticks. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less runs once here; Paper repeats a period of 0 every tick.
        handedIn.add(new Task(plugin, task, currentTick + Math.max(1, delay), period));
    }

    public void tick() {
        currentTick++;
        for (Task task; (task = handedIn.poll()) != null; ) tasks.add(task);
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.nextRun > currentTick) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
            if (task.period > 0) task.nextRun += task.period;
            else it.remove();
        }
    }

    public void cancelTasks(Plugin plugin) {
        handedIn.removeIf(task -> task.plugin == plugin);
        tasks.removeIf(task -> task.plugin == plugin);
    }
}
