package me.TalneVex.LockClient.hashes;

import java.io.Serializable;

/**
 * One hashed file. Its class bytes are sent to game clients, so it uses nothing of the server.
 */
public class LockFileData implements Serializable {

    private static final long serialVersionUID = 2851730094567312415L;

    public byte[] hash;
    public long length;
    public String path;
    public String name;
    public String error;

    public boolean isError() {
        return error != null;
    }

    /**
     * False for a fresh instance (no hash yet), such as the "no modpack" default.
     */
    public boolean isValid() {
        return hash != null;
    }
}
