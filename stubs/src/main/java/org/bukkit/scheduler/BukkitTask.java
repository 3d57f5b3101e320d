// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
