/*
 * Collects a fingerprint of a client install and returns it as bytes. build locates minecraft.jar,
 * then fills a fresh LockClient with HmacSHA256 digests of that jar, an optional modpack.jar,
 * listed extra files and every visible file under mods, coremods and config, along with a hardware
 * address and a timestamp. It returns that object in Java serialized form. Failures that abort
 * build return readable text starting with Error: instead, while per-folder failures are recorded
 * in errors. hash, mods and configs share this object's key, secretkey and errors fields, which
 * build copies onto the new instance before writing it.
 */
package me.TalneVex.LockClient.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.CodeSource;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.TalneVex.LockClient.hashes.LockFileData;

/* 
 * Generate the files hashes at time of build
 */
public final class LockClient implements Serializable {

    private static final long serialVersionUID = -7431613017005574281L;

    public String[] dirs = new String[0];
    public LockFileData main = new LockFileData();
    public LockFileData mdpk = new LockFileData();
    public LockFileData[] mods0 = new LockFileData[0];
    public LockFileData[] cnfg0 = new LockFileData[0];
    public LockFileData[] otrs0 = new LockFileData[0];
    public byte[] mac = new byte[0];
    public String rootpath = "";
    public int method = 0;
    public long nanos = 0;
    public boolean texture = false;
    /**
     * Created by the first hash call from that call's key and reused after that, so a later key
     * passed to hash or set by build does not change the digest key on the same object.
     */
    public SecretKeySpec secretkey = null;
    /**
     * Keys are messages; values are the caught exception or null.
     */
    public Map errors = new HashMap();
    public String key = null;

    public byte[] build(final boolean texture, byte[] encrypted_key, Object minecraft, File dir, byte[] dirs0) {

        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;

        // Colon-separated paths relative to the install root; each entry is hashed later only if
        // it names a visible regular file.
        dirs = new String(dirs0).split(":");

        try {
            final LockClient instance = new LockClient();
            final List<byte[]> local = new ArrayList<byte[]>();

            int tries = 0; // index of the path that resolved to minecraft.jar
            File mcjar = null; // this is the final output

            // candidate locations of minecraft.jar; a class with no code source gives an empty one
            final String[] paths = {
                location(getClass().getClassLoader().getClass()), // classloader
                location(minecraft.getClass()),                   // minecraft
                new File(dir, "bin" + File.separator + "minecraft.jar").getAbsolutePath()                             // getWorkingDir
            };

            // Tries the candidates in order and stops at the first one that path() accepts; each
            // rejection comes back as error text, which is kept for the failure report. tries ends
            // as the index of the winning candidate and is stored as method.
            for (tries = 0; tries < paths.length; tries++) {

                final Object valid = path(paths[tries]);

                if (valid instanceof File) {
                    mcjar = (File) valid;
                    break;
                }

                local.add((byte[]) valid);
            }

            // All three candidates failed, so the collected messages, one per candidate, make up
            // the whole result.
            if (mcjar == null) { // and there goes the output
                String output = "Error: Failed to get the working dir after 3 attempts: \n";
                for (byte[] error : local) {
                    output += new String(error) + "\n";
                }
                return output.getBytes();
            }
            
            // The first two bytes are joined as decimal text to give the key's end index, and the
            // key starts at byte 2. For bytes 3 and 5 the text is 35, so the key is bytes 2 to 34;
            // a negative byte puts a minus sign inside the text, and parseInt then throws into the
            // error branch below.
            final int keyEnd = Integer.parseInt(encrypted_key[0] + "" + encrypted_key[1]);
            key = new String(Arrays.copyOfRange(encrypted_key, 2, keyEnd));
            
            instance.dirs = dirs;
            instance.mac = mac();
            instance.rootpath = mcjar.getAbsolutePath();
            instance.method = tries;
            // The stored value is epoch milliseconds, which the calendar's time zone does not
            // change.
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
            instance.nanos = calendar.getTimeInMillis();
            instance.texture = texture;
            instance.main = hash(mcjar, key);

            // The install root is two levels above the jar, so root/bin/minecraft.jar gives root;
            // mods, configs and the dirs entries all resolve against it. modpack.jar is looked for
            // beside minecraft.jar, and mdpk keeps its empty default when that file is absent.
            final File root = mcjar.getParentFile().getParentFile();
            final File modpack = new File(mcjar.getParent(), "modpack.jar");

            if (modpack.exists()) {
                instance.mdpk = hash(modpack, key);
            }

            final List<LockFileData> others = new ArrayList<LockFileData>();

            for (int j = 0; j < dirs.length; j++) {
                final File file = new File(root, dirs[j]);

                if (!file.exists() || !file.isFile() || file.isHidden()) {
                    continue;
                }

                LockFileData fd = hash(file, key);
                // Replaces the bare file name set by hash with the entry as given in dirs, so the
                // relative path is what gets sent.
                fd.name = dirs[j];

                others.add(fd);
            }

            instance.otrs0 = others.toArray(new LockFileData[others.size()]);

            instance.secretkey = secretkey;
            instance.key = key;

            // mods and configs return null, not an empty array, when the root is missing, so
            // readers of mods0 and cnfg0 must allow for null.
            instance.mods0 = mods(root.getAbsolutePath());
            instance.cnfg0 = configs(root.getAbsolutePath());

            instance.errors = errors;

            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(instance);
            out.flush();
            bos.flush();

            return bos.toByteArray();

        } catch (Exception ex) {
            // Any exception, including a malformed key header, yields the exception's simple name
            // and its stack frames as text.
            String output = "Error: " + ex.getClass().getSimpleName() + "\n";
            for (StackTraceElement ste : ex.getStackTrace()) {
                output += "   - " + ste.toString() + "\n";
            }
            return output.getBytes();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the path part of the code source URL, still URL-encoded, or an empty string when
     * there is none, which path() then rejects as a missing file.
     */
    private static String location(Class<?> type) {
        final CodeSource source = type.getProtectionDomain().getCodeSource();
        return source == null ? "" : source.getLocation().getPath();
    }

    /**
     * Returns a File when the decoded path names an existing regular file whose name ends in
     * minecraft.jar, and error text as bytes otherwise; the caller tells the two apart with
     * instanceof. The file:/ prefix becomes / where the separator is /, and is dropped elsewhere,
     * so file:/C:/x.jar becomes C:/x.jar. Anything from the last !/ onward is cut, which turns a
     * jar entry URL into the jar's own path.
     */
    private final Object path(String path) throws UnsupportedEncodingException {

        String decoded = URLDecoder.decode(path, "UTF-8");

        if (decoded.contains("file:/")) {
            decoded = decoded.replace("file:/", File.separatorChar == '/' ? "/" : "");
        }

        if (decoded.contains("!/")) {
            decoded = decoded.substring(0, decoded.lastIndexOf("!/"));
        }

        final File file = new File(decoded);

        if (file == null || !file.exists()) {
            return ("Error: File does not exists: " + file.getAbsolutePath()).getBytes();
        }

        if (!file.isFile()) {
            return ("Error: File Is Not A File: " + file.getAbsolutePath()).getBytes();
        }

        // Any name with this suffix passes, not only an exact minecraft.jar.
        if (!file.getName().endsWith("minecraft.jar")) {
            return ("Error: Dir is not a minecraft.jar: " + file.getAbsolutePath()).getBytes();
        }

        return file;

    }

    /**
     * Streams the file through HmacSHA256 in 128-byte chunks; the 32-byte digest, length, absolute
     * path and name are set only on success. On any exception the returned data holds error text
     * instead, so one unreadable file does not stop the caller's loop.
     */
    public final LockFileData hash(File file, String key) {

        LockFileData data = new LockFileData();

        FileInputStream is = null;

        try {

            if (secretkey == null) {
                secretkey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            }

            final Mac mc = Mac.getInstance(secretkey.getAlgorithm());
            mc.init(secretkey);

            is = new FileInputStream(file);
            int j = 0;
            final byte[] temp = new byte[128];

            j = is.read(temp, 0, 128);
            while (j > -1) {
                mc.update(temp, 0, j);
                j = is.read(temp, 0, 128);
            }

            data.hash = mc.doFinal();
            data.length = file.length();
            data.path = file.getAbsolutePath();
            data.name = file.getName();

        } catch (Exception ex) {
            String output = "Error: " + ex.getClass().getSimpleName() + "\n";
            for (StackTraceElement ste : ex.getStackTrace()) {
                output += "   - " + ste.toString() + "\n";
            }
            data.error = output;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        return data;
    }

    /**
     * Gathers visible regular files from mods and then coremods, in listFiles order, and hashes
     * each one with key. A missing root gives null. If either folder exists but cannot be listed,
     * listFiles returns null and the loop throws; the catch then records the failure and returns
     * an empty array, dropping any files gathered so far.
     */
    private final LockFileData[] mods(String path) {
        try {
            final List<File> files = new ArrayList<File>();

            final File main_dir = new File(path);

            if (!main_dir.exists()) {
                errors.put("Error: " + main_dir.getAbsolutePath() + " does not exists!", null);
                return null;
            }

            final File dir1 = new File(main_dir, "mods");
            final File dir2 = new File(main_dir, "coremods");

            if (dir1.exists()) {
                final File files1[] = dir1.listFiles();
                for (File file : files1) {
                    if (file.isFile() && !file.isHidden()) {
                        files.add(file);
                    }
                }
            }

            if (dir2.exists()) {
                final File files2[] = dir2.listFiles();
                for (File file : files2) {
                    if (file.isFile() && !file.isHidden()) {
                        files.add(file);
                    }
                }
            }

            if (files.isEmpty()) {
                return new LockFileData[0];
            }

            final List<LockFileData> data = new ArrayList<LockFileData>();

            for (int i = 0; i < files.size(); i++) {
                data.add(hash(files.get(i), key));
            }

            files.clear();

            return data.toArray(new LockFileData[data.size()]);
        } catch (Exception e) {
            errors.put("Failed to generate mod hashes", e);
            return new LockFileData[0];
        }
    }

    /**
     * Same rules as mods, applied to the single config folder.
     */
    private final LockFileData[] configs(String path) {
        try {
            final List<File> files = new ArrayList<File>();

            final File main_dir = new File(path);

            if (!main_dir.exists()) {
                errors.put("Error: " + main_dir.getAbsolutePath() + " does not exists!", null);
                return null;
            }

            final File dir = new File(main_dir, "config");

            if (dir.exists()) {
                final File files1[] = dir.listFiles();
                for (File file : files1) {
                    if (file.isFile() && !file.isHidden()) {
                        files.add(file);
                    }
                }
            }

            if (files.isEmpty()) {
                return new LockFileData[0];
            }

            final List<LockFileData> data = new ArrayList<LockFileData>();

            for (int i = 0; i < files.size(); i++) {
                data.add(hash(files.get(i), key));
            }

            files.clear();

            return data.toArray(new LockFileData[data.size()]);
        } catch (Exception e) {
            errors.put("Failed to generate config hashes", e);
            return new LockFileData[0];
        }
    }

    /**
     * Returns the first 6-byte hardware address whose first two bytes are not 122 and 121.
     * Addresses with that prefix are only remembered, and the last one seen is returned when no
     * other address qualifies. Interfaces with no address, or an address of another length, are
     * skipped; null comes back when nothing matches or the enumeration fails.
     */
    private final byte[] mac() {

        byte[] hamachi = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {

                NetworkInterface networkInterface = interfaces.nextElement();

                byte[] data = networkInterface.getHardwareAddress();

                if (data == null || data.length != 6) {
                    continue;
                }

                // 7A:79 prefix is kept only as a fallback address
                if (data[0] == 122 && data[1] == 121) {
                    hamachi = data;
                    continue;
                }

                return data;

            }
        } catch (Exception e) {
            errors.put("Failed to get the MAC address", e);
        }

        return hamachi;
    }
}
