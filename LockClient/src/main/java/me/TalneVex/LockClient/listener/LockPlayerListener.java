/*
 * Tracks a player's lock session around joining and leaving the server. Quit and kick both wipe
 * the player's state in the shared manager. On join that state is wiped again before setup starts.
 * Setup then either hooks the player's inbound packet queue, so that LockPacketQueue sends the
 * initial data later, or sends that data at once.
 */
package me.TalneVex.LockClient.listener;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.core.util.Utils;
import me.TalneVex.LockClient.files.LockMonitor;
import me.TalneVex.LockClient.manager.LockManager;
import me.TalneVex.LockClient.queue.LockPacketQueue;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class LockPlayerListener implements Listener {

    /**
     * The handler runs at MONITOR priority and does not skip cancelled events, so the player's
     * state is cleared on every quit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerQuit(PlayerQuitEvent e) {
        FLockClient.getManager().clear(e.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerKick(PlayerKickEvent e) {
        FLockClient.getManager().clear(e.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerLogin(PlayerJoinEvent e) {
        
        LockConfiguration config = FLockClient.getConfiguration();
        LockManager manager = FLockClient.getManager();
        
        Player player = e.getPlayer();
        
        // The state is cleared before anything else, so nothing from an earlier session is left
        // when the initial data goes out.
        manager.clear(player);
        LockMonitor monitor = FLockClient.getMonitor();
        FLockClient plugin = FLockClient.getPlugin();
        
        // In fast mode only the hook is installed here, and handleAsyncCustomPayload sends the
        // initial data later; if hooking fails, nothing in this method sends it.
        if (config.client_fast) {
            LockPacketQueue.hook(player);
        } else {
            manager.sendInitialData(player);
        }
        
        // Logs this player's bandwidth and the total, both formatted by Utils.getFormatedBytes.
        plugin.debug("&a"+ player.getName() +"&f bandwidth usage&8:&a " + Utils.getFormatedBytes(monitor.getBandwidthUsage(player)) + "&8,&f Total&8:&a " + Utils.getFormatedBytes(monitor.getBandwidthUsage()));
        
    }

}
