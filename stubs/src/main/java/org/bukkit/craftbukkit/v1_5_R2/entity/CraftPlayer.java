// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package org.bukkit.craftbukkit.v1_5_R2.entity;

import net.minecraft.server.v1_5_R2.EntityPlayer;

import org.bukkit.entity.Player;

// The stand-in server's players extend this.
public abstract class CraftPlayer implements Player {
    public abstract EntityPlayer getHandle();
}
