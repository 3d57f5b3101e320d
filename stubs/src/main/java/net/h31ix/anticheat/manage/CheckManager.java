// Stand-in for the AntiCheat plug-in: only what the plug-in calls.
package net.h31ix.anticheat.manage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class CheckManager {
    private final Set<String> exempt = ConcurrentHashMap.newKeySet();

    public void exemptPlayer(Player player, CheckType type) {
        // Prints each exemption to the console, which AntiCheat itself does not.
        exempt.add(player.getName() + " " + type);
        ((StandInServer) Bukkit.getServer()).print("AntiCheat: exempt " + player.getName() + " from " + type);
    }

    public void unexemptPlayer(Player player, CheckType type) {
        exempt.remove(player.getName() + " " + type);
        ((StandInServer) Bukkit.getServer()).print("AntiCheat: unexempt " + player.getName() + " from " + type);
    }
}
