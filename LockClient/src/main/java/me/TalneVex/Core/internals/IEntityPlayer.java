/*
 * Contract for a wrapped Bukkit player: setEntityPlayer binds the player and returns an
 * IEntityPlayer for setting the inbound queue, reading ping and sending custom payloads.
 */
package me.TalneVex.Core.internals;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.packets.PacketCustomPayload;

import org.bukkit.entity.Player;

public interface IEntityPlayer {
    
    public IEntityPlayer setEntityPlayer(Player player);

    public void setInboundQueue() throws CoreException;

    public int ping();

    public void sendPacket(PacketCustomPayload packet);
    
}
