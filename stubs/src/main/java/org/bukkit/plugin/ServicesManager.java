// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> void register(Class<T> service, T provider, Plugin plugin);
}
