package me.TalneVex.LockClient.core.internals;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.internals.v1_5_R2.EntityPlayerHandle;

import org.bukkit.craftbukkit.v1_5_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class InternalManager {

    /** A handle for the player of this server version (v1_5_R2); any other Player is refused. */
    public static IEntityPlayer getEntityPlayer(Player player) throws CoreException {
        if (!(player instanceof CraftPlayer)) {
            throw new CoreException("Unsupported server version: " + (player == null ? "no player" : player.getClass().getName()));
        }
        return new EntityPlayerHandle().setEntityPlayer(player);
    }
}
