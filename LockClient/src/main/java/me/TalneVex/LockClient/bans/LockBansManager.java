/*
 * Keeps bans in two separate places that are never synchronized here. One is a MAC-keyed map of
 * LockBans that ban(player, mac, expire), unbanPlayer and isPlayerBanned change or read, and that
 * save writes as a zipped serialized object to banned.dat in the plugin data folder. The other is
 * the database reached through FLockClient.getDb(), used by the other ban, unban, getBanData and
 * isBanned. A name or a MAC reaches the database only after getPlayerMac turns it into a MAC. load
 * must run before the map reflects the saved file.
 */
package me.TalneVex.LockClient.bans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.TalneVex.LockClient.core.file.FileUtils;
import me.TalneVex.LockClient.FLockClient;

public class LockBansManager {

    /**
     * Keyed by MAC address. load swaps in a whole new map, and save writes the whole map out.
     */
    public HashMap<String, LockBans> bans = new HashMap<String, LockBans>();
    
    /**
     * The LockManager.getMac form, such as 01-23-45-67-89-AB; anything else is a player name.
     */
    public Pattern regex = Pattern.compile("([0-9A-F]{2}-)+[0-9A-F]{2}");
    
    public FLockClient plugin;
    public LockBansManager(FLockClient plugin) {
        this.plugin = plugin;
    }
    
    /**
     * An existing ban on the same MAC is overwritten, and the file is rewritten at once. The
     * expire value is stored as given and nothing here reads it.
     */
    public void ban(String player, String mac, long expire) {
        LockBans data = new LockBans();
        data.expire = expire;
        data.player = player;
        bans.put(mac, data);
        save();
    }
    
    /**
     * Sets the MAC on the ban and stores it in the database.
     */
    public void ban(String mac, me.TalneVex.LockClient.bans.LockBans data) {
        data.setMacAddress(mac);
        FLockClient.getDb().ban(data);
    }
    
    /**
     * Takes a player name or a MAC and returns the MAC it freed.
     */
    public String unban(String player) {
        // For a name with no ban, mac is null; that null is passed to unban and returned.
        String mac = getPlayerMac(player);
        FLockClient.getDb().unban(mac);
        return mac;
    }
    
    /**
     * The fully qualified name resolves to a top-level LockBans in package bans, not to the nested
     * class below. isBanned treats a null result as not banned.
     */
    public me.TalneVex.LockClient.bans.LockBans getBanData(String player) {
        return FLockClient.getDb().getBanData(getPlayerMac(player));
    }
    
    /**
     * A MAC is returned as it is; a player name gives the MAC of that player's ban, or null.
     */
    public String getPlayerMac(String player) {
        // Only uppercase hex pairs joined by hyphens match in full. For example,
        // "01-23-45-67-89-AB" and "AB-CD" are MACs, but "01-23-45-67-89-ab" is looked up as a
        // player name.
        return regex.matcher(player).matches() ? player : FLockClient.getDb().getPlayerMac(player);
    }
    
    public String unbanPlayer(String player) {
        String key = null;
        // The name check ignores case, and the first match wins, so other MACs banned under the
        // same name stay.
        for(String mac : bans.keySet()) {
            if(bans.get(mac).player.equalsIgnoreCase(player)) {
                key = mac;
                break;
            }
        }
        
        // The file is saved only when an entry was removed; null means no match.
        if(key != null) {
            bans.remove(key);
            save();
        }
        
        return key;
    }
    
    public boolean isPlayerBanned(String player) {
        // Reads only the local map, never the database.
        for(String mac : bans.keySet()) {
            if(bans.get(mac).player.equalsIgnoreCase(player)) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isBanned(String mac) {
        return getBanData(mac) != null;
    }
    
    public void load() {

        File dir = plugin.getDataFolder();
        
        // When the folder or file is missing, the current map is left as it is.
        if(!dir.exists()) {
            return;
        }
        
        FileInputStream  fis = null;
        ZipInputStream   zis = null;
        ObjectInputStream ois = null;
        
        File file = new File(dir, "banned.dat");
        
        try {
            
            if(!file.exists()) {
                return;
            }
            
            fis = new FileInputStream(file);
            zis = new ZipInputStream(fis);
            zis.getNextEntry();
            ois = new ObjectInputStream(zis);
            // An unchecked cast. If it fails, or on any read error, the stack trace is printed and
            // the previous map is kept.
            bans = (HashMap <String, LockBans>) ois.readObject();
            zis.closeEntry();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(zis);
            FileUtils.closeQuietly(ois);
        }
    }
    
    public void save() {
        
        File dir = plugin.getDataFolder();
        
        if(!dir.exists()) {
            dir.mkdirs();
        }
        
        FileOutputStream  fos = null;
        ZipOutputStream   zos = null;
        ObjectOutputStream oos = null;
        
        File file = new File(dir, "banned.dat");
        
        try {           
            
            if(!file.exists()) {
                file.createNewFile();
            }
            
            // This truncates the existing file, so a failure while writing leaves banned.dat
            // partial.
            fos = new FileOutputStream(file);
            zos = new ZipOutputStream(fos);
            zos.setLevel(Deflater.BEST_COMPRESSION);
            // load reads the first entry without checking its name.
            ZipEntry entry = new ZipEntry("banned");
            zos.putNextEntry(entry);
            oos = new ObjectOutputStream(zos);
            oos.writeObject(bans);
            zos.closeEntry();
            oos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(zos);
            FileUtils.closeQuietly(oos);
        }
    }
    
    // static so serializing an entry does not drag in the non-serializable manager
    public static class LockBans implements Serializable {

        private static final long serialVersionUID = 1L;
        
        public long    expire = -1;
        public String  player;
    
    }
    
}
