/*
 * Wraps a v1_5_R2 Bukkit player around its internal EntityPlayer. ping, sendCustomPayload and
 * setInboundQueue all read the handle stored by setEntityPlayer, so that call must come first.
 * setInboundQueue replaces the connection's inbound queue with InboundQueue, which shows each
 * custom payload and client-settings packet to PacketManager before letting it in. Replacing the
 * outbound queue and hiding the inventory are refused on this version.
 */
package me.TalneVex.LockClient.core.internals.v1_5_R2;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.internals.IEntityPlayer;
import me.TalneVex.LockClient.core.packets.PacketCustomPayload;
import me.TalneVex.LockClient.core.packets.PacketManager;
import net.minecraft.server.v1_5_R2.EntityPlayer;
import net.minecraft.server.v1_5_R2.NetworkManager;
import net.minecraft.server.v1_5_R2.Packet;
import net.minecraft.server.v1_5_R2.Packet204LocaleAndViewDistance;
import net.minecraft.server.v1_5_R2.Packet250CustomPayload;

import org.bukkit.craftbukkit.v1_5_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class EntityPlayerHandle implements IEntityPlayer {

    private Player player;
    private EntityPlayer handle;

    @Override
    public IEntityPlayer setEntityPlayer(Player player) {
        this.player = player;
        // The cast fails for a non-CraftPlayer; InternalManager checks the type before calling.
        this.handle = ((CraftPlayer) player).getHandle();
        return this;
    }

    /**
     * Swaps the connection's inbound queue for one that shows packets to PacketManager first.
     * Packets already queued go through the new queue's add, so they meet the handlers too.
     */
    @Override
    public void setInboundQueue() throws CoreException {
        NetworkManager network = handle.playerConnection.networkManager;
        // Holding the lock keeps two concurrent calls on one connection from both installing a
        // queue.
        synchronized (network) {
            Queue<Packet> old = network.inboundQueue;
            // A repeat call is a no-op, so the handlers never see a packet twice.
            if (old instanceof InboundQueue) {
                return;
            }
            InboundQueue queue = new InboundQueue(player);
            // The new queue is installed before the old one is drained, so packets arriving during
            // the drain already go through it.
            network.inboundQueue = queue;
            Packet packet;
            while ((packet = old.poll()) != null) {
                queue.add(packet);
            }
        }
    }

    @Override
    public void setOutboundQueue() throws CoreException {
        throw new CoreException("Replacing the outbound queue is not supported on this server version");
    }

    @Override
    public int ping() {
        return handle.ping;
    }

    @Override
    public void sendCustomPayload(PacketCustomPayload payload) {
        Packet250CustomPayload packet = new Packet250CustomPayload(payload.getChannel(), payload.getData());
        // The length is taken from the payload object rather than from the size of its data array.
        packet.length = payload.getLength();
        handle.playerConnection.sendPacket(packet);
    }

    @Override
    public void hideInventory() {
        throw new UnsupportedOperationException("hideInventory is not supported on this server version");
    }

    @Override
    public void unHideInventory() {
        throw new UnsupportedOperationException("unHideInventory is not supported on this server version");
    }

    @Override
    public boolean isInventoryHidden() {
        // Always false, consistent with hiding being unsupported here.
        return false;
    }

    /** Hands custom payloads and client settings to PacketManager; a refused packet is dropped. */
    static class InboundQueue extends ConcurrentLinkedQueue<Packet> {

        private static final long serialVersionUID = 1L;

        /**
         * Marked transient so that the player is left out of the queue's serialized form.
         */
        private final transient Player player;

        InboundQueue(Player player) {
            this.player = player;
        }

        @Override
        public boolean add(Packet packet) {
            if (packet instanceof Packet250CustomPayload) {
                Packet250CustomPayload payload = (Packet250CustomPayload) packet;
                if (!PacketManager.callAsyncCustomPayload(player, payload.data, payload.length, payload.tag)) {
                    // Returning false without queuing means the server never processes a packet
                    // refused by PacketManager.
                    return false;
                }
            } else if (packet instanceof Packet204LocaleAndViewDistance) {
                if (!PacketManager.callAsyncClientSettings(player)) {
                    return false;
                }
            }
            // All other packet types, and accepted ones, are queued as normal.
            return super.add(packet);
        }
    }
}
