/* Stand-in for Bukkit's scheduler: a main thread with 50 ms ticks, and a thread for each async task. */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    // The stand-in server runs console lines here too.
    public final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        mainThread.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
    }
}
