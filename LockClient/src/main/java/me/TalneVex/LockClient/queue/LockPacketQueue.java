/*
 * Handles the inbound packets of hooked players off the main thread for the lock plugin. hook
 * installs the queue on one player's server-side handle. After that the two async callbacks do the
 * work. A custom payload on channel "a" triggers the initial data send. Every client settings
 * packet asks the manager to kick the player if no data has arrived. The other overrides hand
 * packets back unchanged or do nothing.
 */
package me.TalneVex.LockClient.queue;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.internals.InternalManager;
import me.TalneVex.LockClient.core.packets.IPacketQueue;
import me.TalneVex.LockClient.manager.LockManager;

import org.bukkit.entity.Player;

public class LockPacketQueue extends IPacketQueue {

    public LockPacketQueue(CorePlugin plugin) {
        super(plugin);
    }

    /**
     * Called by the join listener in fast mode; a CoreException is reported through the
     * communicator and the player stays unhooked.
     */
    public static void hook(Player player) {
             
        try {
            InternalManager.getEntityPlayer(player).setInboundQueue();
        } catch (CoreException ex) {
            FLockClient.getPlugin().getCommunicator().error(ex);
        }
    }

    @Override
    public boolean handleAsyncCustomPayload(Player player, String name, int size, byte[] data) {
            
        LockManager manager = FLockClient.getManager();
        
        // Only channel "a" triggers the send, and each payload on that channel sends the data
        // again.
        if (!name.equals("FML") && "a".equals(name)) {
            manager.sendInitialData(player);
        }  
        
        return true;
    }

    @Override
    public boolean handleAsyncClientSettings(Player player) {

        LockManager manager = FLockClient.getManager();
        LockMessages messages = FLockClient.getMessages();

        // Runs on every client settings packet and calls kickIfNoData with the not-using message.
        manager.kickIfNoData(player, messages.kick_notusing);
        
        return true;
    }

    @Override
    public Object handleAndSetAsyncCustomPayload(Player player, Object packet) {
               
        // Payloads pass through unchanged, and chunk packets do the same below.
        return packet;
    }

    @Override
    public Object handleAsyncMapChunkBulk(Player player, Object packet) {
        return packet;  
    }

    @Override
    public Object handleAsyncMapChunk(Player player, Object packet) {
        return packet;  
    }

    @Override
    public void handleAsyncBlockPlace(Player player, int x, int y, int z, int id) {
    }

    @Override
    public void handleAsyncBlockBreak(Player player, int x, int y, int z) {
    }
}
