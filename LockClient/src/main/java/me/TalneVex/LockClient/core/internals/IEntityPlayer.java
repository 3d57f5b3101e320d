/*
 * Declares per-player operations on a bound Bukkit Player: installing inbound and outbound packet
 * queues, which can throw CoreException, reading ping, sending custom payloads and hiding or
 * showing the inventory.
 */
package me.TalneVex.LockClient.core.internals;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.packets.PacketCustomPayload;

import org.bukkit.entity.Player;

public interface IEntityPlayer {

    IEntityPlayer setEntityPlayer(Player player);

    void setInboundQueue() throws CoreException;

    void setOutboundQueue() throws CoreException;

    int ping();

    void sendCustomPayload(PacketCustomPayload payload);

    void hideInventory();

    void unHideInventory();

    boolean isInventoryHidden();

}
