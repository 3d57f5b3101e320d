/*
 * Holds back actions by players whom the lock manager has not cleared. Each handler runs at
 * HIGHEST priority and returns early on an event that is already cancelled. Except for damage,
 * each handler first checks its own switch in the configuration. It then sets the event's
 * cancelled flag to the result of isBlocked. Movement is the exception: it is undone by
 * teleporting the player back to the block they came from.
 */
package me.TalneVex.LockClient.listener;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.core.util.Communicator;
import me.TalneVex.LockClient.manager.LockManager;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class LockSecurityListener implements Listener {
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerMove(PlayerMoveEvent e) {
        
        // Because of this early return, the setCancelled calls below never un-cancel an event that
        // was cancelled earlier.
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
        
        // Only a change of block counts as movement; a step from x 10.2 to 10.8 stays in block 10
        // and is ignored, so turning the head or shifting inside one block is never checked.
        if (e.getTo().getBlockX() == e.getFrom().getBlockX() && e.getTo().getBlockY() == e.getFrom().getBlockY() && e.getTo().getBlockZ() == e.getFrom().getBlockZ()) return;
        
        if (config.prevent_movement && isBlocked(e.getPlayer())) {
            // A player without flight is sent back only while standing on a solid block, so
            // someone walking off a ledge still falls instead of being pinned in mid-air.
            if (!e.getPlayer().getAllowFlight() && e.getFrom().getBlock().getRelative(BlockFace.DOWN).getType().isSolid()) {
                e.getPlayer().teleport(e.getFrom());
            } else if (e.getPlayer().getAllowFlight()) {
                e.getPlayer().teleport(e.getFrom());
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockPlace(BlockPlaceEvent e) {
        
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
        
        if (config.prevent_blocks) {
            // isBlocked can send a chat message as a side effect, so a player without the client
            // is messaged on every place attempt while this switch is on.
            e.setCancelled(isBlocked(e.getPlayer()));
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent e) {
        
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
        
        if (config.prevent_blocks) {
            e.setCancelled(isBlocked(e.getPlayer()));
        }
    }
    
    /**
     * No config switch here. Damage to a player is cancelled whenever isBlocked returns true, and a
     * non-client player gets the blocked message on every hit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamage(EntityDamageEvent e) {
        
        if (e.isCancelled()) return;
        
        if(!(e.getEntity() instanceof Player)) return;
        
        e.setCancelled(isBlocked((Player) e.getEntity()));
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent e) {
        
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
        
        if (config.prevent_interact) {
            e.setCancelled(isBlocked(e.getPlayer()));
        }
    }
    
    /**
     * This event can fire off the main thread, so isBlocked runs there too.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
       
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
            
        if (config.prevent_chat) {
            // The message that isBlocked may send is also sent from the chat thread.
            e.setCancelled(isBlocked(e.getPlayer()));
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        
        if (e.isCancelled()) return;
        
        LockConfiguration config = FLockClient.getConfiguration();
        
        if (config.prevent_commands) {
            e.setCancelled(isBlocked(e.getPlayer()));
        }
    }
    
    /**
     * Checks run in a fixed order. A player with the bypass permission is never blocked. A player
     * the manager has not unlocked is blocked without any message. An unlocked player who is not
     * marked as a client is blocked and told so. Anyone else is let through.
     */
    public boolean isBlocked(Player player) {
        
        Communicator com = FLockClient.getPlugin().getCommunicator();
        LockManager manager = FLockClient.getManager();
        LockMessages messages = FLockClient.getMessages();
        
        if (FLockClient.getPlugin().hasPerm(player, "FLockClient.ByEmpty")) return false;
        
        if (!manager.isUnlocked(player)) return true;
        
        if (!manager.isClient(player)) {
            com.msg(player, messages.prevention_blocked);
            // The message goes out on each call, so move events send it again at every block
            // boundary.
            return true;
        }
        
        return false;

    }
    
}
