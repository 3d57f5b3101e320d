// Stand-in for the Vault plug-in's permission service: groups kept in memory.
package net.milkbowl.vault.permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Vault's Permission is abstract and backed by a permissions plug-in; here groups live in the
 * shared map and each change is logged.
 */
public class Permission {
    private final Map<String, List<String>> groups;

    // groups: player name -> group names (a concurrent map shared with the stand-in server's `group` line)
    public Permission(Map<String, List<String>> groups) {
        this.groups = groups;
    }

    private List<String> of(Player player) {
        return groups.computeIfAbsent(player.getName(), k -> new CopyOnWriteArrayList<>());
    }

    public String[] getPlayerGroups(Player player) {
        return of(player).toArray(new String[0]);
    }

    public boolean playerInGroup(Player player, String group) {
        return of(player).contains(group);
    }

    public boolean playerAddGroup(Player player, String group) {
        boolean changed = of(player).add(group);
        ((StandInServer) Bukkit.getServer()).print("Vault: " + player.getName() + " added to group " + group);
        return changed;
    }

    public boolean playerRemoveGroup(Player player, String group) {
        boolean changed = of(player).remove(group);
        ((StandInServer) Bukkit.getServer()).print("Vault: " + player.getName() + " removed from group " + group);
        return changed;
    }
}
