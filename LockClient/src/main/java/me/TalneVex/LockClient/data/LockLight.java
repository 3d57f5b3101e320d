/*
 * Plain holder pairing a client string with hardware address bytes.
 */
package me.TalneVex.LockClient.data;

public class LockLight {

    public String client;
    public byte[] mac;
}
