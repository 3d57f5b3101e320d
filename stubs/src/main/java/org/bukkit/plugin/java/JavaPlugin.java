// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    // {name, data folder, commands}: set by the stand-in server (reflection) just before it builds a plug-in
    private static Object[] next;
    private final String name;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands;
    private final Server server = Bukkit.getServer();
    private boolean enabled;

    @SuppressWarnings("unchecked")
    public JavaPlugin() {
        Object[] init = next != null ? next
                : new Object[] {getClass().getSimpleName(), new File(getClass().getSimpleName()), Collections.emptyMap()};
        name = (String) init[0];
        dataFolder = (File) init[1];
        commands = (Map<String, PluginCommand>) init[2];
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
