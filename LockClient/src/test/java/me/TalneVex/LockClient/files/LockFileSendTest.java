/*
 * Tests LockFileSend with Client.Required set to false, so Alice joins with no game build. One
 * test checks the download list built from the send folder. The other asks sendFileBuffer to send
 * a 70000-character file to Alice. It then rebuilds the file from the part lines printed for her
 * and checks the part size, the numbering and the content.
 */
package me.TalneVex.LockClient.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import me.TalneVex.LockClient.FLockClient;
import me.TalneVex.LockClient.Harness;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockFileSendTest {

    /**
     * Each part line carries the part size in bytes before " bytes)". After "): " come the file
     * index, part number, part count and data, separated by semicolons.
     */
    private static final String PART_LINE = "client Alice got FC|Stage|B (";

    @TempDir
    Path dir;

    private Harness harness;

    @BeforeEach
    void start() throws IOException {
        harness = new Harness(dir, "Client.Required: false").start();
    }

    @AfterEach
    void stop() throws Exception {
        harness.close();
    }

    @Test
    void downloadListIsFilesNWhenEmptyElseIndexPathLengthEntries() throws IOException {
        LockFileSend sender = FLockClient.getFileSender();
        // An empty send folder gives "FILES;n".
        assertEquals("FILES;n", sender.buildDownloadList());
        Harness.file(new File(harness.data, "send/a.txt"), "abc");
        Harness.file(new File(harness.data, "send/mods/b.zip"), "hello");
        // Each entry is index:relative path:length. "abc" is 3 bytes and "hello" is 5.
        assertEquals("FILES;0:a.txt:3;1:mods/b.zip:5", sender.buildDownloadList());
    }

    @Test
    void bigFileIsSentInPayloadSizedPartsThatJoinBackToIt() throws Exception {
        // printable, so the stand-in client prints each inflated part; random, so it barely deflates
        Random random = new Random(1);
        StringBuilder text = new StringBuilder();
        // Two characters are added per pass, so the text stops at exactly 70000, more than twice
        // Short.MAX_VALUE (32767).
        while (text.length() < 70000) {
            text.append((char) ('a' + random.nextInt(26))).append((char) ('A' + random.nextInt(26)));
        }
        Harness.file(new File(harness.data, "send/big.txt"), text.toString());
        harness.run("join Alice");
        // Index 0 is big.txt, the only file in the send folder. It is put into Alice's downloading
        // set before the send.
        FLockClient.getManager().downloading.put("Alice", new HashSet<Integer>(Arrays.asList(0)));
        FLockClient.getFileSender().sendFileBuffer(Bukkit.getPlayerExact("Alice"));

        StringBuilder joined = new StringBuilder();
        int part = 0;
        int parts = -1;
        long end = System.currentTimeMillis() + 15000;
        // Every 50 ms the whole output is scanned again from scratch. This stops once the part
        // count reaches the count the parts announce, or after 15 seconds.
        while (part != parts && System.currentTimeMillis() < end) {
            joined.setLength(0);
            part = 0;
            for (String line : harness.output()) {
                if (line.startsWith(PART_LINE)) {
                    int size = Integer.parseInt(line.substring(PART_LINE.length(), line.indexOf(" bytes)")));
                    assertTrue(size <= Short.MAX_VALUE, "part over one payload: " + line.substring(0, 40));
                    // A split limit of 4 keeps the data whole even if it contained a semicolon.
                    String[] head = line.substring(line.indexOf("): ") + 3).split(";", 4);
                    assertEquals("0", head[0]);
                    // Parts must arrive numbered 0, 1, 2 and so on, each one after the last.
                    assertEquals(part++, Integer.parseInt(head[1]));
                    parts = Integer.parseInt(head[2]);
                    joined.append(head[3]);
                }
            }
            Thread.sleep(50);
        }
        // More than one part proves the file was split. Matching text proves the parts join back
        // in order.
        assertTrue(parts > 1, "expected several parts, got " + parts);
        assertEquals(parts, part);
        assertEquals(text.toString(), joined.toString());
    }
}
