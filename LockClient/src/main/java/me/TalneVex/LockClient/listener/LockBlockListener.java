/*
 * Gates block placing and breaking at the highest priority. A player the lock manager does not
 * count as unlocked has the event cancelled. When prevent_blocks is on, an unlocked player who is
 * not a client is also denied and sent the prevention message. Both handlers run the same checks
 * in the same order and share isBlocked.
 */
package me.TalneVex.LockClient.listener;

import me.TalneVex.LockClient.core.util.Communicator;
import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.manager.LockManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class LockBlockListener implements Listener {

    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=false)
    public void onBlockPlace(BlockPlaceEvent event){
        // Handlers run with ignoreCancelled=false, so this check is what keeps an earlier
        // cancellation in place; the false that isBlocked can set below would otherwise undo it.
        if (event.isCancelled()){
            return;
        }

        LockConfiguration config =  FLockClient.getConfiguration();
        LockManager manager =       FLockClient.getManager();
        Player player =             event.getPlayer();

        // Locked players are cancelled silently, before prevent_blocks is read, so that setting
        // has no effect on them.
        if (!manager.isUnlocked(player)){
            event.setCancelled(true);
            return;
        }

        if (config.prevent_blocks){
            // isBlocked returns true to deny, so its result is the cancel flag itself.
            event.setCancelled(isBlocked(event.getPlayer()));
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=false)
    public void onBlockBreak(BlockBreakEvent event){
        // As in onBlockPlace, this keeps an earlier cancellation from being undone.
        if (event.isCancelled()){
            return;
        }

        LockConfiguration config =  FLockClient.getConfiguration();
        LockManager manager =       FLockClient.getManager();
        Player player =             event.getPlayer();

        if (!manager.isUnlocked(player)){
            event.setCancelled(true);
            return;
        }

        if (config.prevent_blocks){
            // With prevent_blocks off, an unlocked player's break is left as it is.
            event.setCancelled(isBlocked(event.getPlayer()));
        }
    }

    /**
     * The denial message is sent here, so only events denied by this method produce it.
     */
    public boolean isBlocked(Player player) {
        Communicator com =      FLockClient.getPlugin().getCommunicator();
        LockManager manager =   FLockClient.getManager();
        LockMessages messages = FLockClient.getMessages();

        if (!manager.isClient(player)) {
            com.msg(player, messages.prevention_blocked);
            return true;
        }

        // Client players pass, and the caller's setCancelled(false) leaves the event allowed.
        return false;
    }

}
