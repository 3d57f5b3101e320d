/*
 * Caches the parsed config.yml as a map and re-reads it only when the file's time or size changes,
 * so repeated getter calls cost no disk read. Subclasses implement load() and pull their fields
 * through the typed getters, which all resolve a dotted path through get() and then values().
 * updateConfig is separate from reading: it merges the jar's defaults into the file on disk and
 * rewrites the file only when a key was actually added.
 */
package me.TalneVex.LockClient.core.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import me.TalneVex.LockClient.core.CorePlugin;
import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.file.FileUtils;
import me.TalneVex.LockClient.core.util.Communicator;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the data folder's config.yml (copied from the jar when missing). Paths such as "A.B.C"
 * walk nested sections. A missing key reads as false, 0 or null.
 */
public abstract class Configuration {

    protected final CorePlugin plugin;

    private Map<String, Object> values;
    private String stamp;

    public Configuration(CorePlugin plugin) {
        this.plugin = plugin;
    }

    public abstract void load();

    public boolean getBoolean(String path) {
        // Only text equal to "true", ignoring case, gives true, so a YAML 1 or "yes" stored as a
        // string reads as false.
        return Boolean.parseBoolean(String.valueOf(get(path)));
    }

    public int getInteger(String path) {
        Object value = get(path);
        // Only YAML numbers count: a quoted "5" is a String and gives 0, and 3.7 is cut to 3.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getMessage(String path) {
        return Communicator.colour(getString(path));
    }

    /** Writes the jar's default keys that the data folder's file lacks back into it. */
    public void updateConfig() {
        File file = file();
        try {
            Map<String, Object> current = read(new FileInputStream(file));
            // The file is rewritten only when merge reports an added key, so an up-to-date file is
            // left exactly as it is.
            if (merge(current, read(plugin.getResource("config.yml")))) {
                DumperOptions options = new DumperOptions();
                // BLOCK style writes nested maps as indented sections instead of inline braces.
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    new Yaml(options).dump(current, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception ex) {
            plugin.error(ex, "Failed to update " + file);
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    private Object get(String path) {
        Object value = values();
        // The dot is escaped because split takes a regex. For "database.host", the root map's
        // "database" entry must itself be a map before "host" is looked up in it; if it is a
        // string, the result is null.
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /**
     * The file's values. The getters re-read the file whenever its time or size changed since the
     * last read, so each load() after an edit (/lc reload) sees the new values.
     */
    private synchronized Map<String, Object> values() {
        File file = file();
        if (!file.exists()) {
            try {
                FileUtils.copyFile(plugin.getResource("config.yml"), file);
            } catch (CoreException ex) {
                plugin.error(ex, "Failed to write the default config.yml");
            }
        }
        // Combining time and size means a change to either one forces a re-read; for example, a
        // same-second edit that changes the length is still seen.
        String now = file.lastModified() + ":" + file.length();
        if (values == null || !now.equals(stamp)) {
            // The stamp is stored before the read, so a file that fails to parse is not retried
            // until it changes again, and meanwhile every getter reads from the empty map.
            stamp = now;
            try {
                values = read(new FileInputStream(file));
            } catch (Exception ex) {
                plugin.error(ex, "Failed to read " + file);
                values = new LinkedHashMap<String, Object>();
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(InputStream in) throws IOException {
        try {
            Object data = new Yaml().load(in);
            // An empty document or a top-level list gives an empty map instead of a cast error.
            return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
        } finally {
            in.close();
        }
    }

    /** Puts the defaults' keys missing from target into it, nested sections merged; true if any. */
    @SuppressWarnings("unchecked")
    private static boolean merge(Map<String, Object> target, Map<String, Object> defaults) {
        boolean changed = false;
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object have = target.get(entry.getKey());
            // containsKey is used rather than a null check, so a key the user set to null is kept
            // and not overwritten by the default.
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
                changed = true;
            } else if (have instanceof Map && entry.getValue() instanceof Map) {
                changed |= merge((Map<String, Object>) have, (Map<String, Object>) entry.getValue());
            }
        }
        return changed;
    }
}
