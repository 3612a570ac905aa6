// Stand-in for the Bukkit API, not the real thing: tasks for the server's next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Runnable> queue = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        queue.add(task);
    }

    /** Runs what was queued before this tick; what these tasks queue waits for the next. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(queue);
        queue.clear();
        due.forEach(Runnable::run);
    }
}
