// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package net.minecraft.server.v1_5_R2;

// The client settings packet (id 204).
public class Packet204LocaleAndViewDistance extends Packet {
}
