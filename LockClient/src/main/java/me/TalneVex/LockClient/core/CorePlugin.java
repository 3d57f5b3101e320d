/*
 * Base class for the plug-in: its constructor records the thread that builds it in
 * Core.main_thread and makes one Communicator from the given prefix. Logging, error reports and
 * player messages all pass through that Communicator, so subclasses call log, error and msg
 * instead of reaching it directly.
 */
package me.TalneVex.LockClient.core;

import me.TalneVex.LockClient.core.util.Communicator;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class CorePlugin extends JavaPlugin {

    private final Communicator communicator;

    /** The server builds the plug-in on its main thread, so that thread is recorded here. */
    public CorePlugin(String prefix) {
        // CoreSQLDatabase compares the calling thread with this value to refuse main-thread
        // database use unless it is allowed.
        Core.main_thread = Thread.currentThread();
        communicator = new Communicator(prefix);
    }

    public Communicator getCommunicator() {
        return communicator;
    }

    public void log(String message, Object... args) {
        communicator.log(message, args);
    }

    public void error(Throwable ex) {
        communicator.error(ex);
    }

    public void error(Throwable ex, String message) {
        communicator.error(ex, message);
    }

    public void msg(CommandSender sender, String message, Object... args) {
        communicator.msg(sender, message, args);
    }

    public boolean hasPerm(CommandSender sender, String node) {
        return hasPermS(sender, node);
    }

    /**
     * Static, so a permission check works where no plug-in instance is at hand; hasPerm simply
     * delegates here.
     */
    public static boolean hasPermS(CommandSender sender, String node) {
        return sender.hasPermission(node);
    }

    public void logEnable() {
        log("{0} enabled", getName());
    }

    public void logDisable() {
        log("{0} disabled", getName());
    }
}
