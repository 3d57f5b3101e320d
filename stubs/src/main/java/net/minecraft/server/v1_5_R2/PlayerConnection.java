// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package net.minecraft.server.v1_5_R2;

import standin.StandInClient;

public class PlayerConnection {
    public NetworkManager networkManager;
    private final StandInClient client;

    public PlayerConnection(NetworkManager networkManager, StandInClient client) {
        this.networkManager = networkManager;
        this.client = client;
    }

    public void sendPacket(Packet packet) {
        client.receive(packet);
    }
}
