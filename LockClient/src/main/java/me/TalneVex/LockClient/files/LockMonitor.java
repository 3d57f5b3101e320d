package me.TalneVex.LockClient.files;

import me.TalneVex.LockClient.FLockClient;

import org.bukkit.entity.Player;

/**
 * Bandwidth sent to players, kept in the database per player and in the "total" row.
 */
public class LockMonitor {

    public void updateBandwidth(Player player, long bytes) {
        FLockClient.getDb().updateBandwidthUsage(player.getName(), bytes);
    }

    public long getBandwidthUsage() {
        return FLockClient.getDb().getBandwidthUsage("total");
    }

    public long getBandwidthUsage(Player player) {
        return FLockClient.getDb().getBandwidthUsage(player.getName());
    }
}
