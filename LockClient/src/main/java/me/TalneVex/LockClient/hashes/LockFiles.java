package me.TalneVex.LockClient.hashes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.data.LockClient;
import me.TalneVex.LockClient.util.LockUtil;

/**
 * The server's allowed files, under the data folder: client jars in jars/, then jars/mods/,
 * jars/configs/, jars/modpacks/ and jars/extras/ (each extra at its game-relative path). A client's
 * file is allowed when a server file hashed with the client's key gives the same hash.
 */
public class LockFiles {

    private List<File> jars = new ArrayList<File>();
    private List<File> mods = new ArrayList<File>();
    private List<File> configs = new ArrayList<File>();
    private List<File> modpacks = new ArrayList<File>();
    private Map<String, File> extras = new TreeMap<String, File>();

    public int loadClientHash() {
        jars = list("jars");
        return jars.size();
    }

    public int loadModMd5() {
        mods = list("jars/mods");
        return mods.size();
    }

    public int loadModConfigs() {
        configs = list("jars/configs");
        return configs.size();
    }

    public int loadModPacks() {
        modpacks = list("jars/modpacks");
        return modpacks.size();
    }

    public int loadExtras() {
        Map<String, File> found = new TreeMap<String, File>();
        walk(dir("jars/extras"), "", found);
        extras = found;
        return found.size();
    }

    public void unload() {
        jars = new ArrayList<File>();
        mods = new ArrayList<File>();
        configs = new ArrayList<File>();
        modpacks = new ArrayList<File>();
        extras = new TreeMap<String, File>();
    }

    /**
     * The extra files' game-relative paths ('/' separated) joined by ':'.
     */
    public String getExtraDirs() {
        return String.join(":", extras.keySet());
    }

    public boolean isAnyModAllowed() {
        return !mods.isEmpty();
    }

    public boolean isAnyJarAllowed() {
        return !jars.isEmpty();
    }

    public boolean isAnyModPackAllowed() {
        return !modpacks.isEmpty();
    }

    public int getModsAmount() {
        return mods.size();
    }

    public int getExtraAmount() {
        return extras.size();
    }

    /**
     * The file name of the matching client jar, or null. The client's key must be the one issued
     * to the player without its last two characters.
     */
    public String getAllowedJar(LockFileData data, String player, LockClient client) {
        String key = LockUtil.getKey(player);
        if (key == null || !key.substring(0, key.length() - 2).equals(client.key)) {
            return null;
        }
        File jar = match(jars, data, client);
        return jar == null ? null : jar.getName();
    }

    public boolean isAllowedMod(LockFileData data, LockClient client) {
        return match(mods, data, client) != null;
    }

    public boolean isAllowedConfig(LockFileData data, LockClient client) {
        return match(configs, data, client) != null;
    }

    public boolean isAllowedModPack(LockFileData data, LockClient client) {
        return match(modpacks, data, client) != null;
    }

    /**
     * By the extra's game-relative name, such as bin/lwjgl.jar.
     */
    public boolean isAllowedExtra(LockFileData data, LockClient client) {
        File file = extras.get(data.name);
        return file != null && match(Arrays.asList(file), data, client) != null;
    }

    private static File match(Collection<File> files, LockFileData data, LockClient client) {
        for (File file : files) {
            if (Arrays.equals(client.hash(file, client.key).hash, data.hash)) {
                return file;
            }
        }
        return null;
    }

    private static File dir(String path) {
        File dir = new File(FLockClient.getPlugin().getDataFolder(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The visible files straight in the folder, as the client lists its own.
     */
    private static List<File> list(String path) {
        List<File> found = new ArrayList<File>();
        File[] files = dir(path).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && !file.isHidden()) {
                found.add(file);
            }
        }
        return found;
    }

    /**
     * Puts every file under dir into found, keyed by prefix plus its '/' separated relative path.
     */
    public static void walk(File dir, String prefix, Map<String, File> found) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                walk(file, prefix + file.getName() + "/", found);
            } else if (file.isFile()) {
                found.put(prefix + file.getName(), file);
            }
        }
    }
}
