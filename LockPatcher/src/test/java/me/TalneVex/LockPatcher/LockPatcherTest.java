/*
 * Runs LockPatcher.main on a temporary game folder and checks the files it leaves behind. Files
 * under temp/ move into the game folder, and any file already there goes into a single folder
 * under backup/ first. Zips under temp are unpacked, and files under bin/patch replace the
 * matching entries of bin/minecraft.jar. run() clears the patcher's static lists, starts main,
 * waits for its worker thread and requires the label to read "All done!".
 */
package me.TalneVex.LockPatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockPatcherTest {

    @TempDir
    Path game;

    @Test
    void movesTempFilesWithBackupsExtractsZipsAndPatchesTheJar() throws Exception {
        write("lock", "");
        write("options.txt", "old");
        write("temp/options.txt", "new");
        write("temp/resources/sound.txt", "sound");
        // The zip's entry pack/readme.txt must end up unpacked at the root of the game folder.
        zip("temp/pack.zip", "pack/readme.txt", "inside");
        // Only a.class has a file under bin/patch, so b.class must stay as it was.
        zip("bin/minecraft.jar", "a.class", "original a", "b.class", "original b");
        write("bin/patch/a.class", "patched a");

        run();
        assertEquals("new", read("options.txt"));
        assertEquals("sound", read("resources/sound.txt"));
        assertEquals("inside", read("pack/readme.txt"));
        // Exactly one backup folder must exist, and it holds the options.txt that was replaced.
        File[] backups = game.resolve("backup").toFile().listFiles();
        assertEquals(1, backups.length);
        assertEquals("old", new String(Files.readAllBytes(new File(backups[0], "options.txt").toPath())));

        try (ZipFile jar = new ZipFile(game.resolve("bin/minecraft.jar").toFile())) {
            assertArrayEquals("patched a".getBytes(), entry(jar, "a.class"));
            assertArrayEquals("original b".getBytes(), entry(jar, "b.class"));
            // The patch/ prefix is dropped when the entry is written, so no patch/a.class entry is
            // added.
            assertNull(jar.getEntry("patch/a.class"));
        }
    }

    @Test
    void keepsNamesHoldingTempOrPatchAndBacksUpFoldersNestedUnderBin() throws Exception {
        write("lock", "");
        write("bin/natives/old.so", "old");
        write("temp/bin/natives/new.so", "new");
        write("temp/attempts/temp.txt", "kept");
        zip("bin/minecraft.jar", "a.class", "original a", "patch/b.class", "original b");
        // Only the first patch/ is dropped, so this file replaces the patch/b.class entry.
        write("bin/patch/patch/b.class", "patched b");

        run();
        assertEquals("kept", read("attempts/temp.txt"));
        assertEquals("new", read("bin/natives/new.so"));
        File[] backups = game.resolve("backup").toFile().listFiles();
        // old.so is not overwritten, yet it appears in the backup under bin/natives. This shows
        // the backup covers the folder that new.so is moved into.
        assertEquals("old", new String(Files.readAllBytes(new File(backups[0], "bin/natives/old.so").toPath())));
        try (ZipFile jar = new ZipFile(game.resolve("bin/minecraft.jar").toFile())) {
            assertArrayEquals("original a".getBytes(), entry(jar, "a.class"));
            assertArrayEquals("patched b".getBytes(), entry(jar, "patch/b.class"));
            // The jar still has exactly two entries, so patching added nothing.
            assertEquals(2, jar.size());
        }
    }

    private void run() throws Exception {
        // These static lists persist between runs in the same JVM, so they are emptied before each
        // run.
        LockPatcher.files.clear();
        LockPatcher.dirs.clear();
        LockPatcher.main(new String[] { game.toString() });
        ((Thread) field("worker").get(null)).join(60000);
        assertEquals("All done!", ((javax.swing.JLabel) field("label").get(null)).getText());
    }

    private static Field field(String name) throws Exception {
        Field f = LockPatcher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads the whole entry using its recorded size. The loop is needed because one read may
     * return fewer bytes than asked.
     */
    private static byte[] entry(ZipFile jar, String name) throws IOException {
        ZipEntry e = jar.getEntry(name);
        assertNotNull(e, name);
        try (InputStream in = jar.getInputStream(e)) {
            byte[] data = new byte[(int) e.getSize()];
            int off = 0;
            while (off < data.length) {
                off += in.read(data, off, data.length - off);
            }
            return data;
        }
    }

    /**
     * Creates the parent folders first, so any nested path can be written.
     */
    private void write(String path, String text) throws IOException {
        Path p = game.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes());
    }

    private String read(String path) throws IOException {
        Path p = game.resolve(path);
        // Checking existence first makes a missing file fail with its path as the message.
        assertTrue(Files.exists(p), path);
        return new String(Files.readAllBytes(p));
    }

    /**
     * The entries come in name and content pairs. An odd count makes the last name throw
     * ArrayIndexOutOfBoundsException.
     */
    private void zip(String path, String... entries) throws IOException {
        Path p = game.resolve(path);
        Files.createDirectories(p.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(p.toFile()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
                out.closeEntry();
            }
        }
    }
}
