/*
 * Exercises the plug-in end to end. Each test lays out jar and mod files in the plugin folder
 * through Harness, starts the server, and types console lines that join players, grant permissions
 * and send payloads. It then waits for fragments in the server's output. Client jars are built
 * from one-entry zips, so a player's game folder matches an allowed jar only when both were made
 * from the same text. Negative checks use Harness.printed, which looks only at output so far, so
 * they come after a positive expect or a wait that shows the relevant work has happened.
 */
package me.TalneVex.LockClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;

import me.TalneVex.LockClient.data.LockClient;
import net.minecraft.server.v1_5_R2.Packet250CustomPayload;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_5_R2.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's jobs, driven through the stand-in server as it loads FLockClient from plugin.yml.
 */
class FLockClientTest {

    @TempDir
    Path work;

    /**
     * Loaded 1 mods counts the single file in jars/mods, and 1 clients counts the single jar
     * beside it.
     */
    @Test
    void enableLoadsEverythingAndDisableUnloads() throws Exception {
        try (Harness h = new Harness(work)) {
            Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
            Harness.file(new File(h.data, "jars/mods/ok.jar"), "mod");
            h.start();
            h.expect("Loaded 1 mods, 0 configs and 0 custom dirs");
            h.expect("Loaded 1 clients and 0 modpacks");
            h.expect("FLockClient enabled");
            // Tables named lc_ come back in alphabetical order, so lc_bandwidth is read before
            // lc_bans.
            ResultSet tables = FLockClient.getDb().getQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'lc_%' ORDER BY name;").getResultSet();
            assertTrue(tables.next());
            assertEquals("lc_bandwidth", tables.getString(1));
            assertTrue(tables.next());
            assertEquals("lc_bans", tables.getString(1));
            assertTrue(new File(h.data, "external.txt").isFile());
            assertTrue(new File(h.data, "send").isDirectory());

            // After the stop the file manager must report no jar allowed, which shows that the
            // disable path unloads the lists.
            h.server.stop();
            h.expect("FLockClient disabled");
            assertFalse(FLockClient.getFileManager().isAnyJarAllowed());
        }
    }

    @Test
    void identifiesAnAllowedClientAndKicksTheOthers() throws Exception {
        try (Harness h = new Harness(work, "Client.KickDelay: 20")) {
            Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
            Harness.file(new File(h.data, "jars/mods/ok.jar"), "mod");
            h.start();
            // Five players cover the outcomes. Alice matches jar A and holds its permission, and
            // Bob sends nothing. Carol's jar C matches no client, Dave matches without the
            // permission, and Eve holds it but carries an extra mods/bad.jar.
            h.run("perm Alice FLockClient.hash.vanilla", "perm Eve FLockClient.hash.vanilla");
            h.run("join Alice " + h.game("alice", "A"));
            h.expect("to Alice: [FLockClient]: You were identified as using the vanilla client!");
            h.expect("client Alice got FC|Stage|F");
            h.run("lc list");
            h.expect("Active clients: [1] [Alice (vanilla)]");

            h.run("join Bob");
            h.run("join Carol " + h.game("carol", "C"));
            h.run("join Dave " + h.game("dave", "A"));
            h.run("join Eve " + h.game("eve", "A", "mods/bad.jar", "bad"));
            h.expect("kick Carol: Your client or its files are not allowed on this server!");
            h.expect("kick Dave: You don't have permission to use this client!");
            // 3 B is the size of bad.jar, whose content is the three characters of bad.
            h.expect("kick Eve: The file bad.jar (3 B) is not allowed!");
            h.expect("kick Bob: You must use the server client to play here!");
            assertFalse(h.printed("kick Alice"));

            // This text is not a deflate stream, so LockManager.decompress returns null and the
            // error kick follows.
            h.run("join Frank", "payload Frank FC|Stage|2 not a client");
            h.expect("kick Frank: An error occurred while checking your client!");
        }
    }

    @Test
    void buildFindsTheGameJarWhenTheLoaderHasNoCodeSource() throws Exception {
        File game = work.resolve("game").toFile();
        Harness.jar(new File(game, "bin/minecraft.jar"), "A");
        // The result is judged by the same Error prefix that LockManager.isError rejects on the
        // server.
        byte[] built = new LockClient().build(false, new byte[] {0, 5, 'k', 'e', 'y'}, this, game, new byte[0]);
        assertFalse(new String(built).startsWith("Error"), new String(built));
    }

    @Test
    void fastModeSendsTheLockOnRequestAndKicksSettingsWithoutIt() throws Exception {
        try (Harness h = new Harness(work, "Client.Fast: true")) {
            Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
            h.start();
            h.run("perm Alice FLockClient.hash.vanilla", "join Alice " + h.game("alice", "A"), "join Bob");
            // Before Alice sends any payload, the settings action kicks her, and no answer from
            // her client is printed. After she sends one on channel a she is identified, and the
            // count of 1 shows the later settings line did not kick her again.
            h.run("settings Alice");
            h.expect("kick Alice: You must use the server client");
            assertFalse(h.printed("client Alice answered"));

            h.run("join Alice " + h.game("alice", "A"), "payload Alice a hello");
            h.expect("to Alice: [FLockClient]: You were identified as using the vanilla client!");
            h.run("settings Alice", "settings Bob");
            h.expect("kick Bob: You must use the server client to play here!");
            assertEquals(1, count(h, "kick Alice"));
        }
    }

    @Test
    void offersMissingFilesAndKeepsThePlayerLocked() throws Exception {
        try (Harness h = new Harness(work, "Client.Send: true", "Client.KickDelay: 20")) {
            Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
            Harness.file(new File(h.data, "send/readme.txt"), "hello");
            h.start();
            h.run("perm Alice FLockClient.hash.vanilla", "join Alice " + h.game("alice", "C"));
            // The offer lists readme.txt with a length of 5, the byte count of hello; asking for
            // index 0 returns a payload that ends with that text.
            h.expect("client Alice got FC|Stage|D (");
            h.expect("): 0FILES;0:readme.txt:5");
            h.run("payload Alice FC|Stage|R [0]");
            h.expect("client Alice got FC|Stage|B (");
            h.expect("): 0;0;1;hello");
            h.run("chat Alice hi", "move Alice");
            h.expect("chat Alice cancelled");
            h.expect("teleport Alice");
            // Waits 1.5 s so that any delayed kick would have had time to appear before the
            // negative check.
            Thread.sleep(1500);
            assertFalse(h.printed("kick Alice"));
        }
    }

    @Test
    void logsTheClientsErrorReport() {
        // a cut payload before the report must not hold the server thread
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            try (Harness h = new Harness(work)) {
                h.start();
                h.run("join Alice");
                // Half of a compressed report is pushed onto the inbound queue ahead of the whole
                // one. The whole report is logged only if the cut one is given up instead of
                // waited on, and the preemptive timeout fails the test after 30 s rather than
                // hanging it.
                byte[] whole = FLockClient.getManager().compress("the game crashed".getBytes());
                ((CraftPlayer) Bukkit.getPlayerExact("Alice")).getHandle().playerConnection.networkManager.inboundQueue
                        .add(new Packet250CustomPayload("FC|Stage|E", Arrays.copyOf(whole, whole.length / 2)));
                h.run("payload Alice FC|Stage|E the game crashed");
                h.expect("error message: \nthe game crashed");
            }
        });
    }

    @Test
    void locksThePlayersActionsUntilIdentified() throws Exception {
        try (Harness h = new Harness(work)) {
            h.start();
            // Until Bob is identified, every listed action is cancelled and a move is answered by
            // a teleport to 0.5 65.0 0.5, with no chat message sent to him.
            h.run("join Bob", "move Bob", "place Bob", "break Bob", "interact Bob", "chat Bob hi", "command Bob /help", "damage Bob");
            for (String verb : new String[] {"place", "break", "interact", "chat", "command", "damage"}) {
                h.expect(verb + " Bob cancelled");
            }
            h.expect("teleport Bob: 0.5 65.0 0.5");
            assertFalse(h.printed("to Bob:"));

            // With FLockClient.ByEmpty four of the actions go through, and a move no longer
            // teleports, so the teleport count stays at 1.
            h.run("perm Bob FLockClient.ByEmpty", "move Bob", "interact Bob", "chat Bob hi", "command Bob /help", "damage Bob", "place Bob");
            for (String verb : new String[] {"interact", "chat", "command", "damage"}) {
                h.expect(verb + " Bob allowed");
            }
            assertEquals(1, count(h, "teleport Bob"));
            // the block listener, on with Preventions.BlockChange, refuses a locked player whatever the bypass
            assertEquals(2, count(h, "place Bob cancelled"));
        }
    }

    @Test
    void tellsAnUnlockedPlayerWithoutTheClientWhyItIsBlocked() throws Exception {
        // With Client.Required off the chat is still refused but explained to the player; with
        // Preventions.BlockChange off, placing a block is allowed.
        try (Harness h = new Harness(work, "Client.Required: false", "Preventions.BlockChange: false")) {
            h.start();
            h.run("join Bob", "chat Bob hi", "place Bob");
            h.expect("chat Bob cancelled");
            h.expect("to Bob: [FLockClient]: You must be using the server client to do that!");
            h.expect("place Bob allowed");
        }
    }

    @Test
    void countsTheBandwidthOfEachPayload() throws Exception {
        try (Harness h = new Harness(work)) {
            h.start();
            // Bob's row exists before he joins, so no payload races its insert at the join.
            FLockClient.getDb().getBandwidthUsage("Bob");
            // Two joins give two FC|Stage|1 payloads; the loop waits up to 200 × 50 ms = 10 s for
            // both to be printed.
            h.run("join Bob", "quit Bob", "join Bob");
            for (int i = 0; i < 200 && count(h, "client Bob got FC|Stage|1") < 2; i++) {
                Thread.sleep(50);
            }
            long first = bytes(h.output(), 0);
            long second = bytes(h.output(), 1);
            long deadline = System.currentTimeMillis() + 10000;
            // The monitor's total is polled for up to another 10 s until it reaches the sum. It
            // must then equal the sum both overall and for Bob alone.
            while (FLockClient.getMonitor().getBandwidthUsage() < first + second && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(first + second, FLockClient.getMonitor().getBandwidthUsage());
            assertEquals(first + second, FLockClient.getMonitor().getBandwidthUsage(org.bukkit.Bukkit.getPlayerExact("Bob")));
        }
    }

    /**
     * Returns the byte count of the which-th FC|Stage|1 line sent to Bob. The post-decrement skips
     * earlier matches, so which = 1 passes over the first line and takes the second. Example: a
     * line ending in (2048 bytes) gives 2048.
     */
    private static long bytes(java.util.List<String> lines, int which) {
        for (String line : lines) {
            if (line.startsWith("client Bob got FC|Stage|1 (") && which-- == 0) {
                return Long.parseLong(line.replaceAll(".*\\((\\d+) bytes\\).*", "$1"));
            }
        }
        throw new AssertionError("no payload " + which + " in " + lines);
    }

    /**
     * Counts the output lines that contain the fragment, counting each line at most once however
     * often the fragment appears in it.
     */
    private static int count(Harness h, String fragment) {
        int n = 0;
        for (String line : h.output()) {
            n += line.contains(fragment) ? 1 : 0;
        }
        return n;
    }
}
