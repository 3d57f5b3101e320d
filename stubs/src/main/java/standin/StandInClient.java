// Stand-in game client: one per joined player, on its own thread; answers FC|Stage|1 when it has a game folder.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.server.v1_5_R2.EntityPlayer;
import net.minecraft.server.v1_5_R2.Packet;
import net.minecraft.server.v1_5_R2.Packet204LocaleAndViewDistance;
import net.minecraft.server.v1_5_R2.Packet250CustomPayload;

public class StandInClient {
    // The plug-in's separator (manager.LockManager.separator): a literal backslash and n, not a newline.
    private static final String SEPARATOR = "nullnullnull\\nnullnullnull\\nnullnullnull";
    private final StandInServer server;
    private final String name;
    private final String gameDir;
    private final EntityPlayer handle;
    private final ExecutorService thread;

    public StandInClient(StandInServer server, final String name, String gameDir, EntityPlayer handle) {
        this.server = server;
        this.name = name;
        this.gameDir = gameDir;
        this.handle = handle;
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Client " + name);
            t.setDaemon(true);
            return t;
        });
    }

    // A packet the server sends (PlayerConnection.sendPacket); handled later on the client's thread.
    public void receive(final Packet packet) {
        try {
            thread.execute(() -> handle(packet));
        } catch (RejectedExecutionException e) {
            // the client has left
        }
    }

    // Sends text deflated as a custom payload and waits until it is on the inbound queue.
    public void payload(String channel, String text) {
        send(new Packet250CustomPayload(channel, deflate(text.getBytes(StandardCharsets.UTF_8))));
    }

    public void settings() {
        send(new Packet204LocaleAndViewDistance());
    }

    public void close() {
        thread.shutdown();
    }

    private void send(final Packet packet) {
        try {
            thread.submit(() -> handle.playerConnection.networkManager.inboundQueue.add(packet)).get();
        } catch (RejectedExecutionException e) {
            // the client has left
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void handle(Packet packet) {
        if (!(packet instanceof Packet250CustomPayload)) {
            return;
        }
        Packet250CustomPayload p = (Packet250CustomPayload) packet;
        try {
            if ("FC|Stage|1".equals(p.tag) && gameDir != null) {
                answer(p.data);
                return;
            }
            byte[] shown = inflate(p.data);
            String text = new String(shown != null ? shown : p.data, StandardCharsets.UTF_8);
            server.print("client " + name + " got " + p.tag + " (" + p.data.length + " bytes)" + (printable(text) ? ": " + text : ""));
        } catch (Throwable e) {
            server.print("client " + name + " failed on " + p.tag + ": " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    // [2 digits: key length L][L key bytes][LockClient.class][SEPARATOR][LockFileData.class][SEPARATOR][extra dirs]
    private void answer(byte[] data) throws Exception {
        byte[] all = inflate(data);
        int keyEnd = 2 + all[0] * 10 + all[1];
        String text = new String(all, StandardCharsets.ISO_8859_1); // one char a byte, so indexes match
        int sep1 = text.indexOf(SEPARATOR, keyEnd);
        int sep2 = text.indexOf(SEPARATOR, sep1 + SEPARATOR.length());
        Map<String, byte[]> classes = new HashMap<>();
        classes.put("me.TalneVex.LockClient.data.LockClient", Arrays.copyOfRange(all, keyEnd, sep1));
        classes.put("me.TalneVex.LockClient.hashes.LockFileData", Arrays.copyOfRange(all, sep1 + SEPARATOR.length(), sep2));
        Class<?> type = new Loader(classes).loadClass("me.TalneVex.LockClient.data.LockClient");
        byte[] built = (byte[]) type.getMethod("build", boolean.class, byte[].class, Object.class, File.class, byte[].class)
                .invoke(type.getDeclaredConstructor().newInstance(), false, Arrays.copyOfRange(all, 0, keyEnd), this,
                        new File(gameDir), Arrays.copyOfRange(all, sep2 + SEPARATOR.length(), all.length));
        Packet250CustomPayload answer = new Packet250CustomPayload("FC|Stage|2", deflate(built));
        server.print("client " + name + " answered FC|Stage|1 (" + answer.length + " bytes)");
        handle.playerConnection.networkManager.inboundQueue.add(answer);
    }

    private static boolean printable(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\uFFFD' || Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                return false;
            }
        }
        return !text.isEmpty();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    // The inflated bytes, or null when the data is not deflated.
    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    // Defines the two sent classes itself (child-first), with the stand-ins' own code source.
    private static final class Loader extends ClassLoader {
        private static final ProtectionDomain DOMAIN = new ProtectionDomain(StandInClient.class.getProtectionDomain().getCodeSource(), null);
        private final Map<String, byte[]> classes;

        Loader(Map<String, byte[]> classes) {
            super(ClassLoader.getSystemClassLoader());
            this.classes = classes;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            byte[] bytes = classes.get(name);
            if (bytes == null) {
                return super.loadClass(name, resolve);
            }
            Class<?> type = findLoadedClass(name);
            return type != null ? type : defineClass(name, bytes, 0, bytes.length, DOMAIN);
        }
    }
}
