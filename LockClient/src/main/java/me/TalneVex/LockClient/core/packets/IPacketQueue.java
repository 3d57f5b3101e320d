package me.TalneVex.LockClient.core.packets;

import me.TalneVex.LockClient.core.CorePlugin;

import org.bukkit.entity.Player;

/**
 * A packet handler registered in PacketManager. The boolean handlers refuse a packet with false;
 * the Object handlers return the packet to pass on (null keeps the one they got).
 */
public abstract class IPacketQueue {

    protected final CorePlugin plugin;

    public IPacketQueue(CorePlugin plugin) {
        this.plugin = plugin;
    }

    public abstract boolean handleAsyncCustomPayload(Player player, String name, int size, byte[] data);

    public abstract boolean handleAsyncClientSettings(Player player);

    public abstract Object handleAndSetAsyncCustomPayload(Player player, Object packet);

    public abstract Object handleAsyncMapChunkBulk(Player player, Object packet);

    public abstract Object handleAsyncMapChunk(Player player, Object packet);

    public abstract void handleAsyncBlockPlace(Player player, int x, int y, int z, int id);

    public abstract void handleAsyncBlockBreak(Player player, int x, int y, int z);
}
