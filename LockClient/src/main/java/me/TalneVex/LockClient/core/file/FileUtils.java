/*
 * Stream-to-file copying and close helpers that swallow errors on close.
 */
package me.TalneVex.LockClient.core.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.TalneVex.LockClient.core.exceptions.CoreException;

public class FileUtils {

    /** Copies the stream into the file (parent folders made as needed) and closes both. */
    public static void copyFile(InputStream in, File to) throws CoreException {
        // Bukkit's getResource returns null for a missing resource, which ends up here.
        if (in == null) {
            throw new CoreException("Nothing to copy to " + to);
        }
        OutputStream out = null;
        try {
            // Using the absolute path gives even a bare file name a parent folder to create.
            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are written, so a short last chunk is not padded.
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            throw new CoreException("Failed to copy to " + to + ": " + ex.getMessage(), ex);
        } finally {
            // Both streams are closed on success and failure alike, so callers never close the
            // input themselves.
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
        }
    }
}
