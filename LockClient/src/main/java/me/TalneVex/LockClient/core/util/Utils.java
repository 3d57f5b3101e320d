/*
 * Formats a byte count in steps of 1024: 1536 divides once to 1.50 and prints "1.50 KB". Counts
 * below 1024 stay whole bytes, and TB is the largest unit.
 */
package me.TalneVex.LockClient.core.util;

import java.util.Locale;

public class Utils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** "512 B", "1.50 KB", "2.00 MB": steps of 1024, two decimals above bytes. */
    public static String getFormatedBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
