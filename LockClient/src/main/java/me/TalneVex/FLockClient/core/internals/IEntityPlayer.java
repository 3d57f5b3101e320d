/*
 * Declares a handle around a Bukkit player, offering inbound queue setup, ping lookup and custom
 * payload sending.
 */
package me.TalneVex.FLockClient.core.internals;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.packets.PacketCustomPayload;

import org.bukkit.entity.Player;

public interface IEntityPlayer {

    /**
     * Returns the handle itself, so binding can be chained into the other calls.
     */
    public IEntityPlayer setEntityPlayer(Player p);
    
    public void setInboundQueue() throws CoreException;

    public int ping();
    
    public void sendPacket(PacketCustomPayload packet);

}
