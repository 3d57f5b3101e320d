// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    boolean isOnline();

    void kickPlayer(String reason);

    boolean getAllowFlight();
}
