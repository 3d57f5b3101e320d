/*
 * Holds a custom payload's channel name, data bytes and length behind plain getters and setters.
 * The length is stored on its own, and nothing here keeps it equal to data.length.
 */
package me.TalneVex.LockClient.core.packets;

/** A custom payload (packet 250) independent of the server version. */
public class PacketCustomPayload {

    private String channel;
    private byte[] data;
    private int length;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
