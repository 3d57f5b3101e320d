/*
 * Prepares a plugin folder under a temporary path with a config.yml copied from the test resource
 * and patched with overrides. It starts the server that loads the plug-in, builds zip jars and
 * plain files, and feeds console lines while reading back the printed output. close has to come
 * last, after start, since it relies on the database the running plug-in opened.
 */
package me.TalneVex.LockClient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * Test helper: the plug-in enabled by the stand-in server from its plugin.yml, on a temporary
 * working folder with config.yml settings given as "Section.Key: value".
 */
public class Harness implements AutoCloseable {

    public final Path work;
    public final File data;
    public StandInServer server;

    /**
     * A line at column 0 names the section, so Client.Fast: true replaces the value of an indented
     * Fast: line only while the section is Client.; for example, "  Fast: false" becomes "  Fast:
     * true". Any column-0 line, blank or not, starts a new section, and a setting whose key
     * matches no line changes nothing.
     */
    public Harness(Path work, String... settings) throws IOException {
        this.work = work;
        this.data = work.resolve("plugins/FLockClient").toFile();
        data.mkdirs();
        List<String> lines = new ArrayList<String>();
        String section = "";
        try (Scanner in = new Scanner(getClass().getResourceAsStream("/config.yml"), "UTF-8")) {
            while (in.hasNextLine()) {
                String line = in.nextLine();
                if (!line.startsWith(" ")) {
                    section = line.split(":")[0] + ".";
                }
                for (String setting : settings) {
                    String key = setting.substring(0, setting.indexOf(':'));
                    if (line.trim().startsWith(key.substring(key.lastIndexOf('.') + 1) + ":") && key.startsWith(section)) {
                        line = line.substring(0, line.indexOf(':')) + setting.substring(setting.indexOf(':'));
                    }
                }
                lines.add(line);
            }
        }
        Files.write(new File(data, "config.yml").toPath(), lines, StandardCharsets.UTF_8);
    }

    public Harness start() {
        server = new StandInServer(work.toFile());
        server.load(getClass().getClassLoader());
        return this;
    }

    /** A game folder whose bin/minecraft.jar holds one entry with this text, plus mods/ and config/ files. */
    public File game(String name, String jar, String... files) throws IOException {
        File dir = work.resolve("games/" + name).toFile();
        jar(new File(dir, "bin/minecraft.jar"), jar);
        new File(dir, "mods").mkdirs();
        new File(dir, "config").mkdirs();
        // Extra files come in path and text pairs, with each path relative to the game folder.
        for (int i = 0; i < files.length; i += 2) {
            file(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    public static void jar(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("a.class");
            // A fixed entry time makes two jars built from the same text equal byte for byte, so a
            // game's minecraft.jar hashes the same as the allowed jar made from that text.
            entry.setTime(0);
            out.putNextEntry(entry);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    public static void file(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs console lines in order on the server's main thread. */
    public void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    /**
     * Waits up to 15 s for the fragment and fails with the whole output in the message.
     */
    public void expect(String fragment) {
        assertTrue(server.await(fragment, 15000), "no line with '" + fragment + "' in " + server.output());
    }

    /**
     * Looks only at what has been printed so far, without waiting.
     */
    public boolean printed(String fragment) {
        for (String line : server.output()) {
            if (line.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    public List<String> output() {
        return server.output();
    }

    /** Stops the server, then waits for the database's queued statements, so the folder can go. */
    @Override
    public void close() throws Exception {
        if (server == null) {
            return;
        }
        server.stop();
        // A marker row is queued after the server stops and then polled for up to 100 × 50 ms = 5
        // s.
        FLockClient.getDb().queue("INSERT INTO `lc_bandwidth` (player, bandwidth) VALUES ('closed', 0);");
        for (int i = 0; i < 100 && !FLockClient.getDb().getQuery("SELECT * FROM `lc_bandwidth` WHERE player = 'closed';").getResultSet().next(); i++) {
            Thread.sleep(50);
        }
    }
}
