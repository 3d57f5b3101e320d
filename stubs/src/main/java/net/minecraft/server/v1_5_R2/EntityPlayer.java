// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package net.minecraft.server.v1_5_R2;

public class EntityPlayer {
    public int ping;
    public PlayerConnection playerConnection;
}
