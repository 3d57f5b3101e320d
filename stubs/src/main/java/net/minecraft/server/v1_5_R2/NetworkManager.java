// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package net.minecraft.server.v1_5_R2;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkManager {
    // What the client sent; the server thread drains it every tick. The plug-in may swap it.
    public volatile Queue<Packet> inboundQueue = new ConcurrentLinkedQueue<>();
}
