// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Messenger getMessenger();

    Player[] getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    ServicesManager getServicesManager();

    Player getPlayerExact(String name);
}
