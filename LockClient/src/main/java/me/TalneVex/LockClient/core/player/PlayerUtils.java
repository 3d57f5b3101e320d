/*
 * Averages the ping that InternalManager reports over all online players, summing into a long.
 */
package me.TalneVex.LockClient.core.player;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.internals.InternalManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerUtils {

    /** The mean ping of the online players, 0 when nobody is online. */
    public static long getPingAverage() throws CoreException {
        Player[] players = Bukkit.getOnlinePlayers();
        if (players.length == 0) {
            return 0;
        }
        long total = 0;
        for (Player player : players) {
            total += InternalManager.getEntityPlayer(player).ping();
        }
        // Integer division truncates, so pings 50 and 75 sum to 125 and give 62.
        return total / players.length;
    }
}
