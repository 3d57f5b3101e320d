/*
 * Tests LockFiles, the file manager reached through FLockClient. Files placed under jars/ in mods,
 * configs, extras and modpacks are loaded, one per folder. A game file is then hashed by a
 * LockClient with its key and checked against them. The second test loads client.jar and checks
 * which key the client must hash with for the jar to be accepted.
 */
package me.TalneVex.LockClient.hashes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.Harness;
import me.TalneVex.LockClient.data.LockClient;
import me.TalneVex.LockClient.util.LockUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockFilesTest {

    @TempDir
    Path dir;

    private Harness harness;
    private File jars;
    private LockFiles files;

    @BeforeEach
    void start() throws IOException {
        harness = new Harness(dir).start();
        jars = new File(harness.data, "jars");
        files = FLockClient.getFileManager();
    }

    @AfterEach
    void stop() throws Exception {
        harness.close();
    }

    /** The client's hash of a game file holding this text, named as the client names it. */
    private LockFileData hash(LockClient client, String text, String name) throws IOException {
        // The file is named after its text, so "mod" and "other" are written to separate files.
        File file = new File(dir.toFile(), "game/" + text);
        Harness.file(file, text);
        LockFileData data = client.hash(file, client.key);
        data.name = name;
        return data;
    }

    @Test
    void modsConfigsExtrasAndModpacksMatchOnlyTheServersBytes() throws IOException {
        Harness.file(new File(jars, "mods/m.zip"), "mod");
        Harness.file(new File(jars, "configs/c.cfg"), "config");
        Harness.file(new File(jars, "extras/bin/lwjgl.jar"), "extra");
        Harness.file(new File(jars, "modpacks/p.jar"), "pack");
        // Each load returns how many files it took in, here one per folder.
        assertEquals(1, files.loadModMd5());
        assertEquals(1, files.loadModConfigs());
        assertEquals(1, files.loadExtras());
        assertEquals(1, files.loadModPacks());
        LockClient client = new LockClient();
        client.key = "key";
        assertTrue(files.isAllowedMod(hash(client, "mod", "m.zip"), client));
        // The name is the same but the bytes differ, so the file is refused.
        assertFalse(files.isAllowedMod(hash(client, "other", "m.zip"), client));
        assertTrue(files.isAllowedConfig(hash(client, "config", "c.cfg"), client));
        assertFalse(files.isAllowedConfig(hash(client, "other", "c.cfg"), client));
        assertTrue(files.isAllowedModPack(hash(client, "pack", "p.jar"), client));
        assertFalse(files.isAllowedModPack(hash(client, "other", "p.jar"), client));
        assertTrue(files.isAllowedExtra(hash(client, "extra", "bin/lwjgl.jar"), client));
        assertFalse(files.isAllowedExtra(hash(client, "other", "bin/lwjgl.jar"), client));
        // The bytes are right but the relative path differs, so extras must match by path as well.
        assertFalse(files.isAllowedExtra(hash(client, "extra", "bin/jinput.jar"), client));
    }

    @Test
    void clientJarNeedsTheIssuedKeyLessItsLastTwoCharacters() throws IOException {
        Harness.file(new File(jars, "client.jar"), "client");
        assertEquals(1, files.loadClientHash());
        String issued = LockUtil.getRandomKey("Alice");
        LockClient client = new LockClient();
        // The key is the issued key with its last two characters cut off. An issued key of length
        // n leaves its first n-2 characters.
        client.key = issued.substring(0, issued.length() - 2);
        // The result is the server's jar name, not the name the client reported.
        assertEquals("client.jar", files.getAllowedJar(hash(client, "client", "minecraft.jar"), "Alice", client));
        assertNull(files.getAllowedJar(hash(client, "other", "minecraft.jar"), "Alice", client));
        LockClient whole = new LockClient();
        whole.key = issued;
        // Hashing with the whole issued key makes the jar fail the check.
        assertNull(files.getAllowedJar(hash(whole, "client", "minecraft.jar"), "Alice", whole));
    }
}
