// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void registerOutgoingPluginChannel(Plugin plugin, String channel);
}
