/*
 * Hashes a file's contents with SHA-256 and returns 64 bytes that alternate between the key's
 * characters and the 32 digest bytes, starting with a key byte.
 */
package me.TalneVex.LockClient.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class LockEncrypt {

    public static byte[] bytes(File file, String key) throws Exception{
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream is = new FileInputStream(file);
        byte[] temp = new byte[1024];

        try {
            // Reads the file in 1024-byte chunks until read returns -1, and feeds only the bytes
            // actually read into the digest.
            for(int read = is.read(temp, 0, 1024); read > -1; read = is.read(temp, 0, 1024)) {
                md.update(temp, 0, read);
            }
        } finally {
            is.close();
        }

        byte[] data = md.digest();

        // SHA-256 always gives 32 bytes, so this holds 64: one key byte before each digest byte.
        byte[] newdata = new byte[data.length*2];

        int dataGet = 0;
        int keyGet = 0;
        int keyTime = 0;

        // interleave key characters with the digest bytes
        for(int index = 0; index < newdata.length; index++) {
            // The key wraps around, so with key "ab" the output runs a, d0, b, d1, a, d2. An empty
            // key throws at charAt(0).
            if(keyGet >= key.length()) {
                keyGet = 0;
            }
            if(dataGet > data.length) {
                dataGet = 0;
            }

            if(keyTime == 0) {
                // The cast keeps only the low 8 bits of each char.
                newdata[index] = (byte) key.charAt(keyGet);
                keyTime = 1;
                keyGet++;
            } else {
                newdata[index] = data[dataGet];
                dataGet++;
                keyTime = 0;
            }
        }

        return newdata;
    }
}
