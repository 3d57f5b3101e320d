/*
 * Checks that a joining player runs an approved game client. sendInitialData pushes a compressed
 * class file to the player on channel_send and schedules a kick for anyone who has not answered
 * within the configured delay. The answer comes in through onPluginMessageReceived on
 * channel_recv. receiveResults inflates it, reads a LockClient through a class whitelist, and runs
 * ban, texture and mod checks, then matches the reported jar hash against the jars folder on a
 * background thread. cache, keyed by player name, is the shared record read by the delayed kick
 * and by isClient, and every kick goes through kickPlayer, which moves back to the main thread.
 */
package me.TalneVex.LockClient.steps;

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
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import me.TalneVex.Core.encript.Encrypto;
import me.TalneVex.Core.time.TimeUtils;
import me.TalneVex.Core.util.Communicator;
import me.TalneVex.Core.util.Utils;
import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.bans.LockBansManager;
import me.TalneVex.LockClient.configuration.LockConfiguration;
import me.TalneVex.LockClient.configuration.LockMessages;
import me.TalneVex.LockClient.data.LockClient;

import net.minecraft.server.v1_5_R2.Packet250CustomPayload;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_5_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class LockManager implements PluginMessageListener {

    /**
     * Maps a player name to the last LockClient that got past the hash check; an entry counts as
     * identified only once the jar match sets its client field.
     */
    public Map<String, LockClient> cache = Collections.synchronizedMap(new HashMap<String, LockClient>());
    /**
     * Hashes of the files in jars/mods. The set is filled lazily when empty and emptied whenever a
     * player reports an unknown mod, so the next check rereads the folder.
     */
    public Set<String> mod_hash = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Tag of the outgoing class-file payload; replies are only accepted on channel_recv.
     */
    public String channel_send = "FC|Stage|1";
    public String channel_recv = "FC|Stage|2";

    private FLockClient plugin;

    public LockManager(FLockClient plugin) {
        this.plugin = plugin;
    }

    /**
     * The kick is skipped only if receiveResults has stored a cache entry within
     * config.client_delay scheduler ticks; no answer at all, or one that fails before that store,
     * gets kick_notusing.
     */
    public void sendInitialData(final Player player) {
        // classToBytes returns null if the file can't be read, and send reads the array's length.
        send(channel_send, classToBytes(plugin.classFile), player);

        plugin.debug("&fInitial data sent to &a{0}&7...", player.getName());

        final LockConfiguration config = plugin.getConfiguration();
        final LockMessages messages = plugin.getMessages();

        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (!cache.containsKey(player.getName())) {
                    kickSafe(player, messages.kick_notusing);
                }
            }
        }, config.client_delay);
    }

    /**
     * Runs on whichever thread delivers the plugin message; the checks up to the texture test
     * happen inline, while the folder reads are pushed to an async task.
     */
    public void receiveResults(final Player player, byte[] compressed) {
        plugin.debug("&a{0}''s&7 data received, lenght: &a{1}", player.getName(), Utils.getFormatedBytes(compressed.length));

        final Communicator com = plugin.getCommunicator();
        final LockBansManager bans = plugin.getBansManager();
        final LockMessages messages = plugin.getMessages();

        // decompress yields null for corrupt or truncated input, which isError treats as a
        // failure.
        byte[] data = decompress(compressed);

        if (isError(data)) {
            kickSafe(player, messages.kick_error);
            return;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data); ObjectInput in = null;

        try {
            in = new ObjectInputStream(bis) {
                // resolveClass is consulted for every class descriptor in the stream, superclasses
                // included, so a class outside isAllowedClass aborts the read before an object of
                // it is built; that exception lands in the outer catch with no kick, leaving the
                // delayed kick from sendInitialData.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in client data");
                    }
                    return super.resolveClass(desc);
                }
            };
            final LockClient client = (LockClient) in.readObject();

            if (isError(client.hash)) {
                kickSafe(player, messages.kick_error);
                return;
            }

            // Stored before the remaining checks, so a player who fails them still has an entry
            // and is not also hit by the not-using kick; isClient stays false because client is
            // still null.
            cache.put(player.getName(), client);

            if (isError(client.mac)) {
                kickSafe(player, messages.kick_error);
                return;
            }

            String mac = getMac(client.mac);

            plugin.debug("&a{0}&f MAC: &a{1}", player.getName(), mac);

            // A positive expiration means a timed ban and is shown as a formatted date; zero or
            // below reads as permanent.
            if (bans.isBanned(mac)) {
                long time = bans.getExpiration(mac);

                String until = "&cpermanently";
                if (time > 0) {
                  until = "until " + TimeUtils.getFormatedTime(time);
                }

                plugin.debug("&cKickId[1]: {0}'s MAC Address is banned {1}", player.getName(), until);
                // kickBan forces ban to true, so this kick happens even when client_required is
                // off.
                kickBan(player, messages.kick_banned + " " + until, true);
                return;
            }

            if (client.texture) {
                plugin.debug("&cKickId[4]: {0} is using a transparent texture pack!", player.getName());
                kickSafe(player, messages.kick_texture);
                return;
            }

            byte[][] mods = client.mods;

            // Only the first mod entry is tested for the error prefix; the others are compared as
            // hashes later.
            if (mods.length > 0 && isError(mods[0])) {
                kickSafe(player, messages.kick_error);
                return;
            }

            plugin.debug("&aPath&8:&f " + client.file_path);

            if (client.file_path != null) {
                // file_path arrives URL-encoded and is logged both raw and decoded; a null path
                // skips the decode.
                plugin.debug("&aDecoded&8:&f " + URLDecoder.decode(client.file_path, "UTF-8"));
            }


            plugin.debug("&aLenght&8:&f " + Utils.getFormatedBytes(client.file_lenght));

            // Mod and client jar hashes are checked off the main thread
            Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {

                @Override
                public void run() {
                    // jars and jars/mods are created on demand so the listFiles calls below don't
                    // return null for a missing folder.
                    File dir = new File(plugin.getDataFolder(), "jars");

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    File mods = new File(dir, "mods");

                    if (!mods.exists()) {
                        mods.mkdirs();
                    }

                    LockClient encrypt = new LockClient();

                    // one check at a time, so a failed check's clear can't empty the set under another
                    synchronized (mod_hash) {
                        // The set is rebuilt only when it is empty; a file whose hash throws is
                        // skipped with a stack trace instead of stopping the load.
                        if (mod_hash.isEmpty() && mods.listFiles().length > 0) {
                            for (File file : mods.listFiles()) {
                                try {
                                    mod_hash.add(Encrypto.hex(encrypt.getMd5(file)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // With no allowed mod files any reported mod fails, but a client that
                        // reports no mods passes even then.
                        if (mods.listFiles().length <= 0 && client.mods.length > 0) {
                            plugin.debug("&cKickId[7]: {0}, 0 allowed mods!", player.getName());
                            kickSafe(player, messages.kick_unallowed);
                            return;
                        }

                        for (int j1 = 0; j1 < client.mods.length; j1++) {
                            byte[] data = client.mods[j1];
                            String hash = Encrypto.hex(data);

                            plugin.debug("&aMod&8[&f" + j1 + "&8]:&f " + data.length + "&8,&f " + hash);

                            // One unknown hash kicks the player and clears the set; the return
                            // also leaves the synchronized block, which releases the lock.
                            if (!mod_hash.contains(hash)) {
                                kickSafe(player, messages.kick_unallowed);

                                mod_hash.clear();
                                return;
                            }
                        }
                    }

                    // the mods folder made above is always there
                    if (dir.listFiles().length <= 1) {
                        // Example: a jars folder holding only mods gives a length of 1 and kicks
                        // here, while mods plus vanilla.jar gives 2 and goes on.
                        plugin.debug("&cKickId[5]: {0}, 0 available clients!", player.getName());
                        kickSafe(player, messages.kick_none);
                        return;
                    }

                    String hex = Encrypto.hex(client.hash);

                    plugin.debug("&aJar&8[&f" + 0 + "&8]:&f " + hex);

                    // Only .jar files are hashed; the first match decides the outcome and breaks
                    // out of the loop.
                    for (File jar : dir.listFiles()) {
                        if (jar.getName().endsWith(".jar")) {

                            try {
                                if (Encrypto.hex(encrypt.hash(jar)).equals(hex)) {
                                    String name = jar.getName();

                                    // Example: vanilla.jar becomes vanilla, so the permission
                                    // checked is FLockClient.hash.vanilla.
                                    if (name.contains(".")) {
                                        name = name.substring(0, name.lastIndexOf('.'));
                                    }

                                    if (plugin.hasPerm(player, "FLockClient.hash." + name)) {
                                        com.msg(player, messages.identified_successfully, name);
                                        client.client = name;
                                        break;
                                    } else {
                                        // client.client stays null on this path, so the
                                        // invalid-client check below also queues a kick after this
                                        // one.
                                        kickSafe(player, messages.kick_permission);
                                        plugin.log("&c{0} dont have the permission: FLockClient.hash.{1}", player.getName(), name);
                                        break;
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Reached when no jar matched, when every matching hash threw, or when the
                    // permission check failed.
                    if (client.client == null) {
                        plugin.debug("&cKickId[6]: {0} is using a invalid client!", player.getName());
                        kickSafe(player, messages.kick_invalid);
                        return;
                    }

                    plugin.debug("&a{0}&f identified as using the &a{1}&f client", player.getName(), client.client);

                    cache.put(player.getName(), client);
                }
            });
        } catch (Exception ex) {
            // Deserialization and decoding failures are only printed; no kick is sent from here.
            ex.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Primitive fields need no class lookup, so only object types appear here: the LockClient
     * itself, byte arrays, arrays of byte arrays, String and boxed types. Number is listed because
     * the superclass descriptor of Integer and Long is resolved too.
     */
    private static boolean isAllowedClass(String name) {
        return name.equals(LockClient.class.getName())
                || name.equals("[B")
                || name.equals("[[B")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long");
    }

    /**
     * Example: bytes spelling Error: no jar count as an error and are printed to standard output,
     * and null counts as one too; anything else is data.
     */
    private boolean isError(byte[] data) {
        if (data == null) {
            return true;
        }
        if (new String(data).startsWith("Error")) {
            System.out.println(new String(data));
            return true;
        }
        return false;
    }

    /**
     * Messages on any other registered channel are ignored.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (channel.equals(channel_recv)) {
            receiveResults(player, message);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, with dashes between them. A negative byte is
     * formatted unsigned, so {0x0A, -1} gives 0A-FF, and an empty array gives an empty string.
     */
    public String getMac(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X%s", data[i], (i < data.length - 1) ? "-" : ""));
        }
        return sb.toString();
    }

    /**
     * Dropping the entry makes isClient false again for that name and lets a later answer start
     * fresh.
     */
    public void clear(Player player) {
        cache.remove(player.getName());
    }

    public void kickSafe(Player player, String message, Object... objects) {
        kickPlayer(player, message, false, objects);
    }
    
    public void kickBan(Player player, String message, Object... objects) {
        kickPlayer(player, message, true, objects);
    }

    /**
     * Non-ban kicks are dropped entirely when client_required is off. The kick runs on the main
     * thread because callers include the async jar check, and isOnline skips a player who has left
     * or was removed by an earlier queued kick.
     */
    public void kickPlayer(final Player player, final String message, boolean ban, final Object... objects) {
        final Communicator com = plugin.getCommunicator();
        
        if (!ban && !plugin.getConfiguration().client_required) {
            return;
        }
        
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    player.kickPlayer(com.format(message, objects));
                }
            }
        });
    }

    /**
     * Builds the raw payload packet and writes it straight to the player's connection; data must
     * be non-null because its length goes into the packet.
     */
    public void send(String channel, byte[] data, Player player) {
        Packet250CustomPayload packet = new Packet250CustomPayload();

        packet.tag = channel;
        packet.data = data;
        packet.length = data.length;

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    /**
     * True only once the jar check has named a client for this player; an entry stored before a
     * later check failed still returns false.
     */
    public boolean isClient(Player p) {
        if (!cache.containsKey(p.getName())) {
            return false;
        }

        return cache.get(p.getName()).client != null;
    }

    /**
     * Loops deflate with a 1 KB buffer until the deflater reports finished, which can only happen
     * after finish(); end() then frees the deflater's native memory.
     */
    private byte[] compress(byte[] data) {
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
        }

        return null;
    }

    /**
     * Mirrors compress with an inflater, and returns null instead of throwing on bad data.
     */
    private byte[] decompress(byte[] data) {
        try {
            Inflater inf = new Inflater();
            inf.setInput(data);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

            byte[] buffer = new byte[1024];

            while (!inf.finished()) {
                int read = inf.inflate(buffer);
                // Without this check, a truncated stream would spin forever: inflate returns 0
                // once input runs out, but finished() never turns true. Example: half of a
                // compressed report, or an empty array, hits needsInput and comes back as null.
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
        }

        return null;
    }

    /**
     * Reads the whole file into one array sized from its length, then compresses it; returns null
     * on any failure.
     */
    private byte[] classToBytes(File file) {
        InputStream is = null;
        try {
            int offset = 0; int read = 0;
            is = new FileInputStream(file);

            byte[] data = new byte[(int) file.length()];

            // read may return fewer bytes than asked for, so the loop goes on until the array is
            // full or read returns -1 at end of file.
            while (offset < data.length && (read = is.read(data, offset, data.length-offset)) >= 0) {
                offset += read;
            }

            return compress(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return null;
    }

}
