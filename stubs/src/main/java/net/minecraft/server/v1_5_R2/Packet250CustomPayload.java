// Stand-in for the game server's internals (v1_5_R2): only what the plug-in calls.
package net.minecraft.server.v1_5_R2;

public class Packet250CustomPayload extends Packet {
    public String tag;
    public int length;
    public byte[] data;

    public Packet250CustomPayload() {
    }

    public Packet250CustomPayload(String tag, byte[] data) {
        this.tag = tag;
        this.data = data;
        this.length = data.length;
    }
}
