/*
 * Formats byte arrays as hexadecimal text.
 */
package me.TalneVex.LockClient.core.encript;

public class Encrypto {

    /** Lower-case hex, two digits a byte. */
    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops sign extension: byte -1 gives "ff", and 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
