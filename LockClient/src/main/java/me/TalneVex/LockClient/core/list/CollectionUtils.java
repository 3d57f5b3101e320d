/*
 * Parses a printed integer list into a set: it trims the text, strips one pair of surrounding
 * brackets, splits the body at the separator, and parses each trimmed item. A bad item throws
 * CoreException, which quotes the whole input.
 */
package me.TalneVex.LockClient.core.list;

import java.util.HashSet;
import java.util.regex.Pattern;

import me.TalneVex.LockClient.core.exceptions.CoreException;

public class CollectionUtils {

    /** Reads a printed list such as "[0, 2]" (brackets optional) split at the separator. */
    public static HashSet<Integer> toIntegerHashSet(String text, String separator) throws CoreException {
        String body = text.trim();
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1).trim();
        }
        HashSet<Integer> set = new HashSet<Integer>();
        // Without this return, "[]" would split into one empty item, and that item would fail to
        // parse.
        if (body.isEmpty()) {
            return set;
        }
        // Pattern.quote makes a separator such as "|" match literally; duplicates collapse, so
        // "1|1|2" gives {1, 2}.
        for (String item : body.split(Pattern.quote(separator))) {
            try {
                set.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException ex) {
                throw new CoreException("Invalid number '" + item.trim() + "' in " + text, ex);
            }
        }
        return set;
    }
}
