// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Server getServer();
}
