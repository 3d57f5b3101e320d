/*
 * Runs the plugin's start-up and shutdown, and holds the shared services that other classes reach
 * through static getters. onEnable builds every collaborator, loads configuration and messages,
 * opens the SQL database, and hooks Vault permissions when they are present. It then registers
 * listeners, plugin message channels and the packet queue, and sends initial data to players
 * already online. The getters return null until onEnable has run. exempt and unexempt switch a
 * player's exemptions in other anti-cheat plugins, and swap permission groups, according to
 * configuration flags. Both read those flags at call time, so they mirror each other only while
 * the configuration stays unchanged.
 */
package me.TalneVex.LockClient;

import fr.neatmonster.nocheatplus.hooks.NCPExemptionManager;

import java.io.File;

import me.TalneVex.FAntiXRay.FAntiXRay;
import me.TalneVex.LockClient.bans.LockBansManager;
import me.TalneVex.LockClient.commands.LockCommands;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.file.FileUtils;
import me.TalneVex.LockClient.core.packets.PacketManager;
import me.TalneVex.LockClient.core.util.Utils;
import me.TalneVex.LockClient.database.LockSQLDatabase;
import me.TalneVex.LockClient.files.LockFileSend;
import me.TalneVex.LockClient.files.LockMonitor;
import me.TalneVex.LockClient.hashes.LockFiles;
import me.TalneVex.LockClient.listener.LockBlockListener;
import me.TalneVex.LockClient.listener.LockPlayerListener;
import me.TalneVex.LockClient.listener.LockSecurityListener;
import me.TalneVex.LockClient.manager.LockManager;
import me.TalneVex.LockClient.queue.LockPacketQueue;

import net.h31ix.anticheat.Anticheat;
import net.h31ix.anticheat.manage.CheckType;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.messaging.Messenger;

public class FLockClient extends CorePlugin {

    /**
     * Every static below stays null until onEnable assigns it, and onEnable assigns it again each
     * time the plugin is enabled.
     */
    private static LockConfiguration configuration;
    
    private static LockMessages messages;
    
    private static FLockClient plugin;
    
    private static LockFiles files;
    
    private static LockBansManager bans;
    
    private static LockManager manager;
    
	private static LockFileSend sender;
    
    /**
     * Set only by setupPermissions, and only when Vault is enabled and provides a Permission
     * service, so group changes in exempt and unexempt check it for null first.
     */
    private static Permission permissions;
    
    private static LockMonitor monitor;
    
    private static LockPacketQueue queue;
    
    private static LockSQLDatabase database;
    
    public static LockMonitor getMonitor() {
		return monitor;
	}

	public static LockBansManager getBansManager() {
		return bans;
	}

	public static LockFileSend getFileSender() {
		return sender;
	}

	public FLockClient() {
        // Passes the chat prefix, written with & colour codes, to the CorePlugin constructor.
        super("&8[&3FLockClient&8]&7:&f");
    }

    @Override
    public void onEnable() {
        // Assigned first so that getPlugin already returns this instance while the objects below
        // are being built.
        plugin = this;
        
        files = new LockFiles();
        bans = new LockBansManager(this);
        manager = new LockManager();
        sender = new LockFileSend();
        monitor = new LockMonitor();
        queue = new LockPacketQueue(this);
        
        log("[TAG] Initializing configurations...");

        // Loaded before the database is built, because the LockSQLDatabase constructor reads the
        // database fields from it.
        configuration = new LockConfiguration(this);
        configuration.load();
        
        messages = new LockMessages(this);
        messages.load();
        
        log("[TAG] Initializing database...");
        
        database = new LockSQLDatabase(this, configuration.database_prefix, configuration.database_type, configuration.database_host, configuration.database_port, 
                configuration.database_table, configuration.database_user, configuration.database_pass);        
        
        // Lets database work run on the server thread, which is where onEnable itself runs;
        // auto-commit is set before connect and load.
        database.setAllowMainThread(true);
        database.setAutoCommit(true);
        
        try {
            database.connect();
        } catch (CoreException ex) {
            error(ex, "Failed to connect to the database");
        }
        
        database.load();
        
        try {
            database.commit();
        } catch (CoreException ex) {
            error(ex);
        }
        
        loadFiles();
        
        if (setupPermissions()) {
            log("[TAG] Vault hooked as permissions plugin");
        }      
        
        // Runs cleanup(false) every 6000 ticks, which is every 5 minutes at 20 ticks per second,
        // with the first run after the same delay; onDisable cancels this timer and runs
        // cleanup(true) once.
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {

			@Override
			public void run() {
				sender.cleanup(false);
			}
        	
        }, 6000L, 6000L);
        
        log("[TAG] Registering events...");
        
        PluginManager pm = Bukkit.getPluginManager();
        
        pm.registerEvents(new LockPlayerListener(), this);
        pm.registerEvents(new LockSecurityListener(), this);
        
        // The flag is checked only here, so running reload afterwards neither adds nor removes
        // this listener.
        if (configuration.prevent_blocks) {
            pm.registerEvents(new LockBlockListener(), this);
        }
        
        log("[TAG] Registering channels...");
        
        Messenger messenger = Bukkit.getMessenger();
        
        // The manager is the listener for every incoming channel; the outgoing channels must be
        // registered before anything sends on them, and sendInitialData below relies on that.
        messenger.registerIncomingPluginChannel(this, manager.channel_recr, manager);
        messenger.registerIncomingPluginChannel(this, manager.channel_retr,  manager);
        messenger.registerIncomingPluginChannel(this, manager.channel_erro,  manager);
        messenger.registerIncomingPluginChannel(this, "a",  manager); 
        
        messenger.registerOutgoingPluginChannel(this, manager.channel_send);
        messenger.registerOutgoingPluginChannel(this, manager.channel_strn);
        messenger.registerOutgoingPluginChannel(this, manager.channel_bits);
        messenger.registerOutgoingPluginChannel(this, manager.channel_done);
        
        log("[TAG] Total bandwidth used: "+Utils.getFormatedBytes(monitor.getBandwidthUsage()));
        
        // Players who joined before the plugin was enabled never fired a join event for it, so
        // they get their initial data here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            manager.sendInitialData(p);
        }      

        getCommand("lockclient").setExecutor(new LockCommands());
        
        // Makes sure the class folder exists, then deletes two class files inside it on every
        // enable; delete simply returns false when a file is missing.
        File cls = new File(getDataFolder(), "class");
        
        if (!cls.exists()) {
            cls.mkdirs();
        }
        
        cls = new File(cls, "LockClient.class");
        cls.delete();
        
        // cls still points at LockClient.class here, so getParent resolves back to the class
        // folder.
        cls = new File(cls.getParent(), "LockFileData.class");
        cls.delete();      
        
        cls = new File(getDataFolder(), "send");
        
        if (!cls.exists()) {
            cls.mkdirs();
        }
        
        // The bundled external.txt is copied only when none exists, so an edited copy survives
        // restarts; a copy failure is printed and enabling goes on.
        cls = new File(getDataFolder(), "external.txt");
        
        if (!cls.exists()) {
            try {
                FileUtils.copyFile(this.getResource("external.txt"), cls);
            } catch (Exception ex) {
                ex.printStackTrace();
            }            
        }

		// The queue is registered for two packet ids, and onDisable unregisters the same two, so
		// any change must be made in both places.
		PacketManager.register(queue, 250);
		PacketManager.register(queue, 204);
		
        logEnable();
    }
    
    @Override
    public void onDisable() {
    	PacketManager.unregister(queue, 250);
    	PacketManager.unregister(queue, 204);
    	
        // Stops the cleanup timer, so the cleanup(true) call below is the last one.
        Bukkit.getScheduler().cancelTasks(this);

        files.unload();        
        manager.cache.clear();
        
        sender.cleanup(true);
        
        logDisable();
    }
    
    public static LockConfiguration getConfiguration() {
        return configuration;
    }

    public static LockMessages getMessages() {
        return messages;
    }    

    public static LockFiles getFileManager() {
        return files;
    }

    public static LockManager getManager() {
        return manager;
    }

    public static LockSQLDatabase getDb() {
        return database;
    }

    public static FLockClient getPlugin() {
        return plugin;
    }

    /**
     * Returns true only when Vault is loaded and enabled and a Permission provider is registered,
     * and keeps that provider in permissions.
     */
    private boolean setupPermissions() {
        Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");

        if (vault != null && vault.isEnabled()) {

            RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(Permission.class);

            if (permissionProvider != null) {
                permissions = permissionProvider.getProvider();
            }
        }

        return (permissions != null);
    } 
    
    /**
     * Applies unexempt to each online player; the /lc unex command calls it.
     */
    public void unexempt() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            unexempt(p);
        }        
    }
    
    /**
     * Undoes exempt for each enabled flag, removing every Anticheat check exemption except SPAM.
     * Groups change only if the player is in perm_to; for example, with perm_from "member",
     * perm_to "locked" and perm_move on, "locked" is removed and "member" is added back.
     */
    public void unexempt(Player player) {
        if (configuration.exempt_anticheat) {
            for (CheckType type : CheckType.values()) {
                if (!type.equals(CheckType.SPAM)) {
                    Anticheat.getManager().getCheckManager().unexemptPlayer(player, type);
                }
            }
        }
        
        if (configuration.exempt_nocheatplus) {
            NCPExemptionManager.unexempt(player);
        }
        
        if (configuration.exempt_fantixray) {
            FAntiXRay.unexempt(player.getName());
        }
        
        if (configuration.perm_enabled && permissions != null) {
            if (permissions.playerInGroup(player, configuration.perm_to)) {
                permissions.playerRemoveGroup(player, configuration.perm_to);

                if (configuration.perm_move) {
                    permissions.playerAddGroup(player, configuration.perm_from);
                }
            }
        }
    }
    
    /**
     * Exempts from every Anticheat check except SPAM, and from NoCheatPlus permanently until
     * unexempt. It scans the player's groups for perm_from, ignoring case, and when it finds one
     * it removes it if perm_move is set, adds perm_to, and returns at once; a player without
     * perm_from gets no group change.
     */
    public void exempt(Player player) {
        if (configuration.exempt_anticheat) {
            for (CheckType type : CheckType.values()) {
                if (!type.equals(CheckType.SPAM)) {
                    Anticheat.getManager().getCheckManager().exemptPlayer(player, type);
                }
            }
        }
        
        if (configuration.exempt_nocheatplus) {
            NCPExemptionManager.exemptPermanently(player);
        }
        
        if (configuration.exempt_fantixray) {
            FAntiXRay.exempt(player.getName());
        }
        
        if (configuration.perm_enabled && permissions != null) {           
            for (String group : permissions.getPlayerGroups(player)) {
                if (group.equalsIgnoreCase(configuration.perm_from)) {

                    if (configuration.perm_move) {
                        permissions.playerRemoveGroup(player, configuration.perm_from);
                    }
                    
                    permissions.playerAddGroup(player, configuration.perm_to);
                    
                    return;
                }
            }    
        }
    }
    
    /**
     * Does nothing unless debug is on; when it is, it logs the message and also sends it to each
     * online player who holds FLockClient.Debug.
     */
    public void debug(String message, Object... objects) {
        if (configuration.debug) {
            log(message, objects);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (hasPerm(p, "FLockClient.Debug")) {
                    msg(p, message, objects);
                }
            }            
        }   
    } 
    
    /**
     * Keeps the last max characters and puts "..." in front of them when the text is longer. For
     * example, "abcdefgh" with max 5 gives os 3 and returns "...defgh"; text of max characters or
     * fewer comes back unchanged. message must not be null.
     */
    public static String substring(String message, int max) {
        int size = message.length();
        
        int os = 0;
        
        if (size > max) {
            os = size - max;
        }
        
        if (os < 0) {
            os = 0;
        }

        return (size > max) ? "..." + message.substring(os, size) : message;
    }    
    
    /**
     * The loaders run left to right and their returned counts fill the {0}, {1} and {2}
     * placeholders; onEnable and /lc reload both call this.
     */
    public void loadFiles() {
        log("[TAG] Loaded {0} mods, {1} configs and {2} custom dirs...", files.loadModMd5(), files.loadModConfigs(), files.loadExtras());
        log("[TAG] Loaded {0} clients and {1} modpacks...", files.loadClientHash(), files.loadModPacks());
    }
}
