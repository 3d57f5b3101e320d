/*
 * Accepts one incoming packet for a player, given as a numeric packet ID and string data.
 */
package me.TalneVex.FLockClient.core.queue;

import org.bukkit.entity.Player;

public interface IPacketQueue {

    public void receive(Player player, int packetID, String data);

}
