/*
 * Verifies, over plugin message channels, that each player runs an approved client and file set,
 * and kicks or bans players who fail. sendInitialData sends a compressed key and two class files
 * to the player, then schedules a check that kicks if no reply has come. The reply on channel_recr
 * is deserialized against a class allow list and checked step by step in handleHashData. A player
 * who passes gets a LockLight in cache, which isClient and isUnlocked read; a player who fails may
 * instead be sent a download list, and their later download request is tracked in downloading. The
 * maps tasks, downloading and cache are all keyed by player name and emptied together by clear.
 */
package me.TalneVex.LockClient.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.spec.SecretKeySpec;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.bans.LockBans;
import me.TalneVex.LockClient.bans.LockBansManager;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.core.Core;
import me.TalneVex.LockClient.core.encript.Encrypto;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.file.FileUtils;
import me.TalneVex.LockClient.core.internals.IEntityPlayer;
import me.TalneVex.LockClient.core.internals.InternalManager;
import me.TalneVex.LockClient.core.list.CollectionUtils;
import me.TalneVex.LockClient.core.packets.PacketCustomPayload;
import me.TalneVex.LockClient.core.player.PlayerUtils;
import me.TalneVex.LockClient.core.time.TimeUtils;
import me.TalneVex.LockClient.core.util.Communicator;
import me.TalneVex.LockClient.core.util.Utils;
import me.TalneVex.LockClient.data.LockClient;
import me.TalneVex.LockClient.data.LockLight;
import me.TalneVex.LockClient.files.LockFileSend;
import me.TalneVex.LockClient.files.LockMonitor;
import me.TalneVex.LockClient.hashes.LockFileData;
import me.TalneVex.LockClient.hashes.LockFiles;
import me.TalneVex.LockClient.util.LockUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class LockManager implements PluginMessageListener{
    
    /**
     * Written after each class file in the initial payload, so the receiver can split the
     * concatenated bytes back into parts.
     */
    private static String separator = "nullnullnull\\nnullnullnull\\nnullnullnull";
    
    /**
     * Scheduler task ids per player name, added by updatePlayerTask so that clear can cancel any
     * timeout or download task still pending for that player.
     */
    public HashMap<String, HashSet<Integer>> tasks = new HashMap<String, HashSet<Integer>>();
    /**
     * Player names that sent a download request, mapped to the requested indexes. The presence of
     * the key alone makes isUnlocked deny the player and makes kickPlayer skip every kick.
     */
    public HashMap<String, HashSet<Integer>> downloading = new HashMap<String, HashSet<Integer>>();
    
    /**
     * Player name to verified LockLight. A key with a null value means data has arrived (or
     * client_fast is on) but verification has not passed; a non-null value means the player was
     * verified. The map is synchronized because handleHashData writes it from an async task.
     */
    public Map<String, LockLight> cache = Collections.synchronizedMap(new HashMap<String, LockLight>());
    
    /**
     * Incoming channel for the serialized client data that handleHashData checks.
     */
    public String channel_recr = "FC|Stage|2";
    /**
     * Incoming channel for the player's download request.
     */
    public String channel_retr = "FC|Stage|R";
    /**
     * Incoming channel for error text, which is only logged.
     */
    public String channel_erro = "FC|Stage|E";
    /**
     * Outgoing channel for the initial key and class payload.
     */
    public String channel_send = "FC|Stage|1";
    /**
     * Outgoing channel for the download list.
     */
    public String channel_strn = "FC|Stage|D";
    public String channel_bits = "FC|Stage|B";
    /**
     * Outgoing channel for the option data sent after a successful check.
     */
    public String channel_done = "FC|Stage|F";
    
    @Override
    public void onPluginMessageReceived(String channel, final Player player, final byte[] compressed) {
        
        // Hash data is handled off the main thread because it deserializes and compares many
        // files; the other two channels are handled on the calling thread.
        if (channel.equals(channel_recr)) {
            Bukkit.getScheduler().runTaskAsynchronously(FLockClient.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    handleHashData(player, compressed);
                }
            });
            
        } else if (channel.equals(channel_retr)) {
            handleDownloadRequest(player, compressed);
        } else if (channel.equals(channel_erro)) {
            handleErrorMessages(player, compressed);
        }
        
    }
    
    /**
     * Linear scan over a snapshot of the keys. Entries with a null value (unverified players) or a
     * null mac are skipped, and the comparison uses the getMac form, such as "0A-FF".
     */
    public LockLight getClientByMac(String mac) {
        for (String key : new ArrayList<String>(cache.keySet())) {
            LockLight client = cache.get(key);
            if (client != null && client.mac != null) {
                if (getMac(client.mac).equals(mac)) {
                    return client;
                }
            }
        }
        return null;
    }
    
    public void handleErrorMessages(Player player, byte[] compressed) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        // A payload that fails to decompress is dropped here; decompress has already printed the
        // stack trace.
        byte[] data = decompress(compressed);
        if (data == null) {
            return;
        }
        com.log("&a"+player.getName()+"'s&f error message: \n" + new String(data));
    }
    
    public void handleDownloadRequest(Player player, byte[] compressed) {
        FLockClient plugin = FLockClient.getPlugin();
        byte[] data = decompress(compressed);
        if (data == null) {
            return;
        }
        String response = new String(data);
        
        plugin.debug("&fReceived &a"+player.getName()+"&f download request: " + response);
        
        // "[]" is stored as an empty set. Any other text is split on ", ", so "1, 4" becomes {1,
        // 4}.
        if (response.equals("[]")) {
            downloading.put(player.getName(), new HashSet<Integer>(0));
        } else {
            HashSet<Integer> source = null;
            // If parsing fails, source stays null and null is stored. The key is still present, so
            // isUnlocked keeps denying the player.
            try {
                source = CollectionUtils.toIntegerHashSet(response, ", ");
            } catch (CoreException ex) {
                FLockClient.getPlugin().error(ex);
            }
            
            downloading.put(player.getName(), source);
        }
        
        // Called on every path that got past decompression, including a failed parse.
        FLockClient.getFileSender().sendFileBuffer(player);
    }
    
    /**
     * The payload is a flag digit followed by ":" and each lock key the player lacks permission
     * for. Example: lock_texture on, no FLockClient.Texture permission, keys 3 and 5 without
     * permission, gives "1:3:5".
     */
    public void sendOptionData(Player player) {
        LockConfiguration config = FLockClient.getConfiguration();
        FLockClient plugin = FLockClient.getPlugin();
        
        String keys = "";
        for (int i : config.lock_keys) {
            if (!plugin.hasPerm(player, "FLockClient.Key."+i)) {
                keys += ":"+i;
            }
        }
        
        sendCustomPayload(channel_done, compress( ((config.lock_texture && !plugin.hasPerm(player, "FLockClient.Texture") ? "1" : "0")+keys).getBytes() ), player);
        plugin.debug("&fAll &a"+player.getName()+" &f data sent.");
    }
    
    public void sendInitialData(final Player player) {
        LockConfiguration config = FLockClient.getConfiguration();
        FLockClient plugin = FLockClient.getPlugin();
        
        // With client_fast the null entry is in place before the timeout below runs. The check
        // then finds the key and does not kick, and isUnlocked already lets the player through.
        if (config.client_fast) {
            cache.put(player.getName(), null);
        }
        
        // The class file is copied from the plugin jar into class/ in the data folder only when
        // absent, and is marked for deletion when the JVM exits. The same steps repeat for
        // LockFileData below.
        InputStream is = LockManager.class.getResourceAsStream("/me/TalneVex/LockClient/data/LockClient.class");
        File classFile = new File(plugin.getDataFolder(), "class"+File.separator+"LockClient.class");
        
        try {
            if (!classFile.exists()) {
                FileUtils.copyFile(is, classFile);
            }
        } catch (CoreException ex) {
            FLockClient.getPlugin().error(ex);
        } finally {
            FileUtils.closeQuietly(is);
        }
        classFile.deleteOnExit();
        
        is = LockManager.class.getResourceAsStream("/me/TalneVex/LockClient/hashes/LockFileData.class");
        File classFile2 = new File(plugin.getDataFolder(), "class"+File.separator+"LockFileData.class");
        
        try {
            if (!classFile2.exists()) {
                FileUtils.copyFile(is, classFile2);
            }
        } catch (CoreException ex) {
            FLockClient.getPlugin().error(ex);
        } finally {
            FileUtils.closeQuietly(is);
        }
        classFile2.deleteOnExit();
        
        try {
            
            // The key length is written as two single-byte decimal digits, not as one number: a
            // 16-byte key gives the bytes 1 and 6. A key shorter than 10 bytes makes substring(1,
            // 2) throw, and the catch below then skips the whole send.
            String randomKey = LockUtil.getRandomKey(player.getName());
            String len = Integer.toString(randomKey.getBytes().length);
            
            byte[] key = randomKey.getBytes();
            byte[] classBytes = classToBytes(classFile);
            byte[] classBytes2 = classToBytes(classFile2);
            
            // Payload layout: two length digits, key, LockClient class bytes, separator,
            // LockFileData class bytes, separator, extra directory string. The whole buffer is
            // deflated before it is sent.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            baos.write(Integer.parseInt(len.substring(0, 1)));
            baos.write(Integer.parseInt(len.substring(1, 2)));
            baos.write(key);
            baos.write(classBytes);
            baos.write(separator.getBytes());
            baos.write(classBytes2);
            baos.write(separator.getBytes());
            
            baos.write(FLockClient.getFileManager().getExtraDirs().getBytes());
            
            byte[] data = baos.toByteArray();
            
            sendCustomPayload(channel_send, compress(data), player);
            plugin.debug("&fInitial data sent to &a{0}&7 ({1})...", player.getName(), Utils.getFormatedBytes(data.length));
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // The timeout is scheduled even when building or sending the payload failed above.
        final LockMessages messages = FLockClient.getMessages();
        IEntityPlayer entity = null;
        try {
            entity = InternalManager.getEntityPlayer(player);
        } catch (CoreException ex) {
            ex.printStackTrace();
        }
        long average = 0;
        try {
            average = PlayerUtils.getPingAverage();
        } catch (CoreException ex) {
            ex.printStackTrace();
        }
        // Delay in ticks for the reply check. It is the player's own ping if above 10, otherwise
        // the server ping average if above 10, otherwise client_delay. Example: ping 4 and average
        // 60 give 60.
        final long ping = entity != null && entity.ping() > 10 ? entity.ping() : average > 10 ? average : config.client_delay;

        int id = Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                plugin.debug("&fChecking &4"+player.getName()+"&f packet data...");
                // Any cache key, null or not, counts as a reply, because handleHashData puts a
                // null entry as soon as data arrives.
                if (!cache.containsKey(player.getName())) {
                    plugin.debug("&4"+player.getName()+"&f failed to sent hash data in &4{0}&f ticks!", ping);
                    kickSafe(player, messages.kick_notusing);
                } else {
                    plugin.debug("&4"+player.getName()+"&f packet data received successfully!");
                }
            }
        }, ping).getTaskId();
        
        // Recorded so that clear can cancel the check if the player leaves first.
        updatePlayerTask(player, id);
    }
    
    /**
     * Adds the id to the player's set, creating the set on first use. The method is synchronized
     * on the manager like clear, so the two do not interleave.
     */
    public synchronized void updatePlayerTask(Player player, int id) {
        HashSet<Integer> task = new HashSet<Integer>();
        
        if (tasks.containsKey(player.getName())) {
            task = tasks.get(player.getName());
        }
        
        task.add(id);
        
        tasks.put(player.getName(), task);
    }
    
    /**
     * Checks run in a fixed order, and the first failure kicks (or offers downloads) and returns.
     * The order is: reported errors, main jar and modpack data, texture, MAC, age, MAC ban, each
     * entry's error and validity, server policy, file counts, jar match and permission, modpack,
     * extras, mods, then configs. A LockLight is stored only after all of them pass.
     */
    public void handleHashData(Player player, byte[] compressed) {
        final long start = System.currentTimeMillis();
        final FLockClient plugin = FLockClient.getPlugin(); 
        
        // Marks data as received at once, so the timeout from sendInitialData does not kick while
        // this runs; isClient stays false until the end.
        cache.put(player.getName(), null);
        
        plugin.debug("&a{0}''s&f data received, lenght: &a{1}", player.getName(), Utils.getFormatedBytes(compressed.length));
        
        byte[] data = decompress(compressed);
        
        Communicator com = plugin.getCommunicator();
        LockBansManager bans = FLockClient.getBansManager();
        LockMessages messages = FLockClient.getMessages();
        LockFiles files = FLockClient.getFileManager();
        LockConfiguration config = FLockClient.getConfiguration();
        
        // Catches both a failed decompress (null) and a client payload whose text begins with
        // "Error".
        if (isError(data)) {
            plugin.debug("&4"+player.getName()+"&f error on processing data!");
            kickSafe(player, messages.kick_error);
            return;
        }
        
        ByteArrayInputStream bis = null;
        ObjectInput in = null;
        
        try {
            
            bis = new ByteArrayInputStream(data);
            in = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> type = super.resolveClass(desc);
                    if (!isAllowedClass(type)) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in client data");
                    }
                    return type;
                }
            };
            
            LockClient client = (LockClient) in.readObject();
            
            // Any error entry reported by the client is printed to stdout and ends verification
            // with kick_error.
            if (!client.errors.isEmpty()) {
                for (Object key : client.errors.keySet()) {
                    System.out.println("KEY: " + key);
                    if (client.errors.get(key) != null) {
                        Exception ex = (Exception) client.errors.get(key);
                        System.out.println("EX: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                    System.out.println("\n\n");
                }
                kickSafe(player, messages.kick_error);
                return;
            }
            
            if (client.main.isError()) {
                plugin.debug("&4"+player.getName()+"&f error on hash data: &r"+client.main.error);
                kickSafe(player, messages.kick_error);
                return;
            }
            
            if (client.mdpk.isError()) {
                plugin.debug("&4"+player.getName()+"&f error on modpack data: &r"+client.mdpk.error);
                kickSafe(player, messages.kick_error);
                return;
            }
            
            if (!client.main.isValid()) {
                plugin.debug("&4"+player.getName()+"&f invalid hash data");
                kickSafe(player, messages.kick_error);
                return;
            }
            
            if (config.client_texture && client.texture) {
                plugin.debug("&4"+player.getName()+"&f is using a transparent texture pack!");
                kickSafe(player, messages.kick_texture);
                return;
            }
            
            if (isError(client.mac)) {
                plugin.debug("&4"+player.getName()+"&f error on mac data");
                kickSafe(player, messages.kick_error);
                return;
            }
            
            // Limit for client.nanos, computed by TimeUtils from a time zone name and the "1d"
            // string; a larger nanos value is rejected.
            long fromnow = TimeUtils.getTimeInMillis("America/Sao_Paulo", "1d"); // 1 day
            
            if (client.nanos > fromnow) {
                plugin.debug("&c"+player.getName()+"&f hash is too old, generated on &c"+TimeUtils.getFormatedTime(client.nanos));
                kickSafe(player, messages.kick_error);
                return;
            }
            
            // Bans are looked up by the formatted MAC string, the same form getClientByMac
            // compares.
            String mac = getMac(client.mac);
            
            plugin.debug("&a{0}&f MAC: &a{1}", player.getName(), mac);
            
            if (bans.isBanned(mac)) {
                LockBans ban = bans.getBanData(mac);
                
                // The "until" text is built from expire first; permanent then replaces it.
                String until = "";
                if (ban.expire > 0) {
                    until = " until " + TimeUtils.getFormatedTime(ban.expire);
                }
                if (ban.permanent) {
                    until = "&cpermanently";
                }
                
                String reason = "";
                if (ban.reason != null) {
                    reason += " reason: "+ban.reason;
                }
                
                plugin.debug("&4"+player.getName()+"&f is mac banned");
                // Sent as a ban, so the client_required and ByEmpty exemptions in kickPlayer do
                // not apply.
                kickBan(player, messages.kick_banned + until + reason, true);
                
                return;
            }
            
            // Each mod, config and extra entry must be error-free and valid before any of them is
            // compared against the server's lists further down.
            for (int j = 0; j < client.mods0.length; j++) {
                if (client.mods0[j].isError()) {
                    plugin.debug("&4"+player.getName()+"&f error on mod data&8:&c "+client.mods0[j].error);
                    kickSafe(player, messages.kick_error);
                    return;
                }
                if (!client.mods0[j].isValid()) {
                    plugin.debug("&4"+player.getName()+"&f invalid mod data!");
                    kickSafe(player, messages.kick_error);
                    return;
                }
            }
            
            for (int j = 0; j < client.cnfg0.length; j++) {
                if (client.cnfg0[j].isError()) {
                    plugin.debug("&4"+player.getName()+"&f error on config data&8:&c "+client.cnfg0[j].error);
                    kickSafe(player, messages.kick_error);
                    return;
                }
                if (!client.cnfg0[j].isValid()) {
                    plugin.debug("&4"+player.getName()+"&f invalid config data!");
                    kickSafe(player, messages.kick_error);
                    return;
                }
            }
            
            for (int j = 0; j < client.otrs0.length; j++) {
                if (client.otrs0[j].isError()) {
                    plugin.debug("&4"+player.getName()+"&f error on config data&8:&c "+client.otrs0[j].error);
                    kickSafe(player, messages.kick_error);
                    return;
                }
                if (!client.otrs0[j].isValid()) {
                    plugin.debug("&4"+player.getName()+"&f invalid config data!");
                    kickSafe(player, messages.kick_error);
                    return;
                }
            }
            
            plugin.debug("&aPath&8:&f " + FLockClient.substring(client.main.path, 50) );
            plugin.debug("&aLenght&8:&f " + FLockClient.substring(Utils.getFormatedBytes(client.main.length), 50) );
            
            // Server policy: a client reporting mods is refused when no mod is allowed, any client
            // is refused when no jar is allowed, and a client with a valid modpack is refused when
            // no modpack is allowed.
            if (!files.isAnyModAllowed() && client.mods0.length > 0) {
                plugin.debug("&4"+player.getName()+"&f the server does not allow mods inside the mods/coremods folder!");
                kickSafe(player, messages.kick_nomods);
                return;
            }
            
            if (!files.isAnyJarAllowed()) {
                plugin.debug("&4"+player.getName()+"&f there is 0 clients available");
                kickSafe(player, messages.kick_none);
                return;
            }
            
            if (!files.isAnyModPackAllowed() && client.mdpk.isValid()) {
                plugin.debug("&4"+player.getName()+"&f there is 0 modpacks available");
                kickSafe(player, messages.kick_nompack);
                return;
            }
            
            // With client_mods on, the counts must match exactly, so 5 server mods against 4
            // reported ones fail. With client_send on, the player gets the download list instead
            // of a kick.
            if (config.client_mods && files.getModsAmount() != client.mods0.length) {
                plugin.debug("&4"+player.getName()+"&f does not have all required files!");
                if (config.client_send) {
                    sendDownloadList(player);
                } else {
                    kickSafe(player, messages.kick_invalid);
                }
                return;
            }
            
            if (config.client_extras && files.getExtraAmount() != client.otrs0.length) {
                plugin.debug("&4"+player.getName()+"&f does not have all required files!");
                if (config.client_send) {
                    sendDownloadList(player);
                } else {
                    kickSafe(player, messages.kick_invalid);
                }
                return;
            }
            
            String hex = Encrypto.hex(client.main.hash);

            plugin.debug("&aJAR&8[&f0&8]:&f "+FLockClient.substring(hex, 46));
            
            // null means no allowed jar matched. Otherwise the returned name, minus its last
            // extension, forms the permission node, so "Main.jar" needs FLockClient.hash.Main.
            String name = files.getAllowedJar(client.main, player.getName(), client);
            if (name == null) {
                plugin.debug("&4"+player.getName()+"&f is using an invalid jar");
                if (config.client_send) {
                    sendDownloadList(player);
                } else {
                    kickSafe(player, messages.kick_invalid);
                }
                return;
            }
            
            if (name.contains(".")) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            
            if (!plugin.hasPerm(player, "FLockClient.hash."+name)) {
                kickSafe(player, messages.kick_permission);
                plugin.log("&c{0} dont have the permission: FLockClient.hash.{1}", player.getName(), name);
                return;
            }
            
            // The modpack is compared only when the client reported a valid one.
            if (client.mdpk.isValid()) {
                plugin.debug("&aPkG&8[&f0&8]:&f "+client.mdpk.name+"&8,&f "+FLockClient.substring(Encrypto.hex(client.mdpk.hash), 8)+"&8,&f "+ Utils.getFormatedBytes(client.mdpk.length) );
                if (!files.isAllowedModPack(client.mdpk, client)) {
                    plugin.debug("&4"+player.getName()+"&f is using an invalid modpack &8(&c"+client.mdpk.name+" &8[&7"+Utils.getFormatedBytes(client.mdpk.length)+"&8])");
                    if (config.client_send) {
                        sendDownloadList(player);
                    } else {
                        kickSafe(player, messages.kick_invmodpack, client.mdpk.name, Utils.getFormatedBytes(client.mdpk.length));
                    }
                    return;
                }
            }
            
            for (int j = 0; j < client.otrs0.length; j++) {
                LockFileData entry = client.otrs0[j];
                
                String hash = Encrypto.hex(entry.hash);
                
                plugin.debug("&aOtR&8[&f"+j+"&8]:&f "+entry.name+"&8,&f "+FLockClient.substring(hash, 8)+"&8,&f "+Utils.getFormatedBytes(entry.length) );
                
                if (!files.isAllowedExtra(entry, client)) {
                    plugin.debug("&4"+player.getName()+"&f is using an invalid file &8(&c"+entry.name+" &8[&7"+Utils.getFormatedBytes(entry.length)+"&8])");
                    if (config.client_send) {
                        sendDownloadList(player);
                    } else {
                        kickSafe(player, messages.kick_unallowed, entry.name, Utils.getFormatedBytes(entry.length));
                    }
                    return;
                }
            }
            
            for (int j = 0; j < client.mods0.length; j++) {
                LockFileData entry = client.mods0[j];
                
                String hash = Encrypto.hex(entry.hash);
                
                plugin.debug("&aMod&8[&f"+j+"&8]:&f "+entry.name+"&8,&f "+FLockClient.substring(hash, 8)+"&8,&f "+Utils.getFormatedBytes(entry.length) );
                
                if (!files.isAllowedMod(entry, client)) {
                    plugin.debug("&4"+player.getName()+"&f is using an invalid mod &8(&c"+entry.name+" &8[&7"+Utils.getFormatedBytes(entry.length)+"&8])");
                    if (config.client_send) {
                        sendDownloadList(player);
                    } else {
                        kickSafe(player, messages.kick_unallowed, entry.name, Utils.getFormatedBytes(entry.length));
                    }
                    return;
                }
            }
            
            // Config files are compared only when client_config is on; their errors and validity
            // were checked above either way.
            if (config.client_config) {
                for (int j = 0; j < client.cnfg0.length; j++) {
                    LockFileData entry = client.cnfg0[j];
                    
                    String hash = Encrypto.hex(entry.hash);
                    
                    plugin.debug("&aCnG&8[&f"+j+"&8]:&f "+entry.name+"&8,&f "+hash+"&8,&f"+Utils.getFormatedBytes(entry.length));
                    
                    if (!files.isAllowedConfig(entry, client)) {
                        plugin.debug("&4"+player.getName()+"&f is using an invalid config &8(&c"+entry.name+" &8[&7"+Utils.getFormatedBytes(entry.length)+"&8])");
                        if (config.client_send) {
                            sendDownloadList(player);
                        } else {
                            kickSafe(player, messages.kick_configs, entry.name, Utils.getFormatedBytes(entry.length));
                        }
                        return;
                    }
                }
            }
            
            com.msg(player, messages.identified_successfully, name);
            
            plugin.debug("&a{0}&f identified as using the &a{1}&f client", player.getName(), name);
            
            // The stored LockLight makes isClient true and lets getClientByMac find the player.
            LockLight light = new LockLight();
            light.client = name;
            light.mac = client.mac;
            
            cache.put(player.getName(), light);
            plugin.exempt(player);
            
            // Option data is sent only on this success path.
            sendOptionData(player);
        } catch (Exception ex) {
            ex.printStackTrace();
            kickSafe(player, messages.kick_error);
        } finally {
            try {
                if (bis != null) {bis.close();}
                if (in != null) {in.close();}
            } catch (IOException ex) {
            }
            // Elapsed time is logged on every path, including the early returns above.
            plugin.debug("&8{0}&7 authentication took &8{1}&7 ms", player.getName(), Math.abs(start - System.currentTimeMillis()));
        }
        
    }
    
    /**
     * Builds and sends the list on an async task; the task id goes into tasks so that clear can
     * cancel it.
     */
    private void sendDownloadList(final Player player) {
        LockConfiguration config = FLockClient.getConfiguration();
        final FLockClient plugin = FLockClient.getPlugin();
        
        if (!config.client_send) {
            return;
        }   
        
        plugin.debug("&fSending &a"+player.getName()+"&f download list...");

        int id = Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                LockFileSend sender = FLockClient.getFileSender();  
                String download = null; 
                
                // The first character tells the client whether the player holds the debug
                // permission: "1" or "0".
                if (plugin.hasPerm(player, "FLockClient.Gui.Debug")) {
                    download = "1";
                } else {
                    download = "0";
                }
                
                try {
                    download += sender.buildDownloadList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                if (download == null) {
                    return;
                }
                
                // A list equal to any of these three strings is not sent.
                if (download.equals("FILES;n") || download.equals("0FILES;n") || download.equals("1FILES;n") ) {
                    return;
                }
                
                sendCustomPayload(channel_strn, compress(download.getBytes()), player);
            }
        }).getTaskId(); 
        
        updatePlayerTask(player, id);
    }
    
    /**
     * The classes a serialized LockClient holds, with the exceptions its errors map reports.
     */
    private static boolean isAllowedClass(Class<?> type) {
        // Arrays are judged by their innermost component type, so String[][] is checked as String.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        // Any Throwable subtype is accepted because the errors map holds exception objects that
        // handleHashData casts to Exception.
        return type.isPrimitive() || Throwable.class.isAssignableFrom(type)
                || type == LockClient.class || type == LockFileData.class || type == String.class
                || type == HashMap.class || type == SecretKeySpec.class || type == StackTraceElement.class
                || type == ArrayList.class || type == Collections.emptyList().getClass()
                || type.getName().startsWith("java.util.Collections$Unmodifiable");
    }
    
    /**
     * Prints and reports true for null data or for data whose text begins with "Error".
     */
    private boolean isError(byte[] data) {
        if (data == null) {
            System.out.println("Null data received!");
            return true;
        }
        if (new String(data).startsWith("Error")) {
            System.out.println(new String(data));
            return true;
        }
        return false;
    }
    
    /**
     * Formats each byte as two upper-case hex digits joined by "-": {0x0A, (byte) 0xFF} gives
     * "0A-FF", since %02X prints a Byte in its unsigned form. An empty array gives "".
     */
    public String getMac(byte[] data) { 
        StringBuilder sb = new StringBuilder(); 
        
        for (int i = 0; i < data.length; i++) 
        { 
            sb.append(String.format("%02X%s", data[i], (i < data.length - 1) ? "-" : "")); 
        }
        
        return sb.toString(); 
    }
    
    /**
     * Removes everything keyed by the player and cancels their recorded tasks. When no task ids
     * are recorded it returns before LockUtil.discartKey is reached.
     */
    public synchronized void clear(Player player) {
        cache.remove(player.getName());
        downloading.remove(player.getName());
        
        if (!tasks.containsKey(player.getName())) {
            return;
        }
        
        for (int id : tasks.get(player.getName())) {
            Bukkit.getScheduler().cancelTask(id);
        }
        
        tasks.remove(player.getName());
        
        LockUtil.discartKey(player.getName());
    }
    
    /**
     * Kicks only if no data has arrived at all; a null cache entry counts as arrived.
     */
    public void kickIfNoData(Player player, String message) {
        if (!cache.containsKey(player.getName())) {
            kickPlayer(player, message, false);
        }
    }
    
    public void kickSafe(Player player, String message, Object ... objects) {
        kickPlayer(player, message, false, objects);
    }
    
    public void kickBan(Player player, String message, Object ... objects) {
        kickPlayer(player, message, true, objects);
    }
    
    /**
     * Every call logs the reason. A non-ban kick is skipped when client_required is off or the
     * player has FLockClient.ByEmpty; any kick, ban included, is skipped while the player is in
     * downloading.
     */
    public void kickPlayer(final Player player, String message, boolean ban, Object ... objects) {
        Communicator com = FLockClient.getPlugin().getCommunicator();
        
        if (player == null) {
           return; 
        }
        
        final String formated = com.format(message, objects);
        
        com.log("&c"+player.getName()+"&f kicked, reason&8:&r " + formated);
        
        if (!ban) {
            if (!FLockClient.getConfiguration().client_required) {
                return;
            }
            if (FLockClient.getPlugin().hasPerm(player, "FLockClient.ByEmpty")) {
                return;
            }
        }
        
        if (downloading.containsKey(player.getName())) {
            return;
        }   
        
        if (player.isOnline()) {
            // Off the main thread the kick is scheduled on the main thread 20 ticks later; on the
            // main thread it happens at once.
            if (Core.main_thread != Thread.currentThread()) {
                Bukkit.getScheduler().runTaskLater(FLockClient.getPlugin(), new Runnable() {
                    @Override
                    public void run() {
                        player.kickPlayer(formated);
                    }
                }, 20L);
            } else { 
                player.kickPlayer(formated);
            }  
        }
    }
    
    /**
     * Returns without sending or counting bandwidth when the player is offline; otherwise the byte
     * count goes to the monitor before the packet is sent.
     */
    public void sendCustomPayload(String channel, byte[] data, Player player) {
        PacketCustomPayload packet = new PacketCustomPayload();
        LockMonitor monitor = FLockClient.getMonitor();
        
        if (!player.isOnline()) { 
            return;
        }
        
        packet.setChannel(channel);
        packet.setData(data);
        packet.setLength(data.length);
        
        monitor.updateBandwidth(player, data.length);
        
        try {
            InternalManager.getEntityPlayer(player).sendCustomPayload(packet);
        } catch (CoreException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Order matters: client_fast lets everyone through, a pending download request denies, then
     * client_required off lets everyone through, and otherwise any cache entry, even a null one,
     * allows.
     */
    public boolean isUnlocked(Player p) { 
        LockConfiguration config = FLockClient.getConfiguration();
        
        if (config.client_fast) {
            return true;
        }
        
        if (downloading.containsKey(p.getName())) {
            return false;
        }
        
        if (!config.client_required) {
            return true;
        }
        return cache.containsKey(p.getName());
    }
    
    /**
     * True only for a non-null cache entry, which is set at the end of a successful
     * handleHashData.
     */
    public boolean isClient(Player p) {
        return cache.containsKey(p.getName()) && cache.get(p.getName()) != null;
    }
    
    /**
     * Deflates at best compression in 1024-byte chunks until the deflater reports finished.
     * Returns null on IOException.
     */
    public byte[] compress(byte[] data) {

        try {

            Deflater def = new Deflater(Deflater.BEST_COMPRESSION);

            def.setInput(data);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

            def.finish();

            byte[] buffer = new byte[1024];

            while (!def.finished()) {

                int read = def.deflate(buffer); 
 
                baos.write(buffer, 0, read);

            }

            baos.close();

            byte[] compressed = baos.toByteArray();

            def.end();

            return compressed;

        } catch (IOException ex) {

            ex.printStackTrace();
            return null;

        }

    }

    public byte[] decompress(byte[] data) {

        try {

            Inflater inf = new Inflater();

            inf.setInput(data);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

            byte[] buffer = new byte[1024];

            while (!inf.finished()) {

                int read = inf.inflate(buffer);

                // Without this check, input that ends early would keep inflate returning 0 and the
                // loop would never end. Throwing makes the method return null, which all three
                // callers treat as a failure.
                if (read == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new DataFormatException("Truncated compressed data");
                }

                baos.write(buffer, 0, read);

            }

            baos.close();

            byte[] decompressed = baos.toByteArray();

            inf.end();

            return decompressed;

        } catch (Exception ex) {

            ex.printStackTrace();
            
            return null;

        }

    }

    private byte[] classToBytes(File file) {
        InputStream is = null;
        
        try {
            int offset = 0;
            int read = 0;

            is = new FileInputStream(file);

            byte[] data = new byte[(int) file.length()];

            // Loops because read may return fewer bytes than asked; it stops at end of stream,
            // leaving any rest of the array zero. Returns null on any exception.
            while (offset < data.length && (read = is.read(data, offset, data.length - offset)) >= 0) {
                offset += read;
            }

            return data;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(is);
        }

        return null;
    }

}
