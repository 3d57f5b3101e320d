package me.TalneVex.LockClient.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.hashes.LockFiles;
import me.TalneVex.LockClient.manager.LockManager;

import org.bukkit.entity.Player;

/**
 * Offers the files under the data folder's send/ to clients. Files are indexed 0.. in sorted
 * order of their relative paths; each is read once and kept by index until cleanup drops it.
 */
public class LockFileSend {

    /**
     * File bytes per part, so a compressed part fits one custom payload.
     */
    private static final int PART = 30000;

    private final Map<Integer, byte[]> buffers = new HashMap<Integer, byte[]>();

    /**
     * "FILES;n" when send/ has no files, else "FILES;" then INDEX:RELATIVE_PATH:LENGTH entries
     * joined by ';'.
     */
    public String buildDownloadList() {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, File> file : files().entrySet()) {
            entries.add(entries.size() + ":" + file.getKey() + ":" + file.getValue().length());
        }
        return "FILES;" + (entries.isEmpty() ? "n" : String.join(";", entries));
    }

    /**
     * Sends each requested file on channel_bits in parts: ASCII "INDEX;PART;PARTS;" (PART from 0)
     * followed by at most PART file bytes, each part compressed.
     */
    public void sendFileBuffer(Player player) {
        LockManager manager = FLockClient.getManager();
        Set<Integer> wanted = manager.downloading.get(player.getName());
        if (wanted == null || wanted.isEmpty()) {
            return;
        }
        List<File> files = new ArrayList<File>(files().values());
        for (int index : new TreeSet<Integer>(wanted)) {
            if (index < 0 || index >= files.size()) {
                continue;
            }
            byte[] data = buffers.get(index);
            if (data == null) {
                try {
                    data = Files.readAllBytes(files.get(index).toPath());
                } catch (IOException ex) {
                    FLockClient.getPlugin().error(ex);
                    continue;
                }
                buffers.put(index, data);
            }
            int parts = Math.max(1, (data.length + PART - 1) / PART);
            for (int part = 0; part < parts; part++) {
                byte[] head = (index + ";" + part + ";" + parts + ";").getBytes(StandardCharsets.US_ASCII);
                int from = part * PART;
                int size = Math.min(PART, data.length - from);
                byte[] packet = Arrays.copyOf(head, head.length + size);
                System.arraycopy(data, from, packet, head.length, size);
                manager.sendCustomPayload(manager.channel_bits, manager.compress(packet), player);
            }
        }
    }

    /**
     * Drops kept buffers: all when forced, else those no download still needs.
     */
    public void cleanup(boolean force) {
        if (force) {
            buffers.clear();
            return;
        }
        Set<Integer> needed = new HashSet<Integer>();
        for (Set<Integer> indexes : FLockClient.getManager().downloading.values()) {
            if (indexes != null) {
                needed.addAll(indexes);
            }
        }
        buffers.keySet().retainAll(needed);
    }

    /**
     * The files under send/, sorted by their '/' separated relative paths.
     */
    private Map<String, File> files() {
        Map<String, File> found = new TreeMap<String, File>();
        LockFiles.walk(new File(FLockClient.getPlugin().getDataFolder(), "send"), "", found);
        return found;
    }
}
