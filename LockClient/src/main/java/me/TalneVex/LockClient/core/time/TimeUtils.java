/*
 * Turns duration strings such as "1d12h" into an absolute timestamp by adding each piece to a
 * Calendar set to now in the requested zone. It also formats timestamps for display using the JVM
 * default zone.
 */
package me.TalneVex.LockClient.core.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.TalneVex.LockClient.core.exceptions.CoreException;

public class TimeUtils {

    private static final Pattern PIECE = Pattern.compile("(\\d+)([Mmhd])");

    /** Now, in the given zone, plus an amount made of `<digits><unit>` pieces, e.g. "1d12h". */
    public static long getTimeInMillis(String zoneId, String amount) throws CoreException {
        // The whole string is checked first so that find() below cannot skip junk: "1x2h" is
        // rejected instead of adding only 2h.
        if (amount == null || !amount.matches("(\\d+[Mmhd])+")) {
            throw new CoreException("Invalid time " + amount + ": use <number><unit> pieces, units M (months), d (days), h (hours), m (minutes), e.g. 30m, 2d or 1d12h");
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        Matcher matcher = PIECE.matcher(amount);
        while (matcher.find()) {
            int value;
            try {
                value = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ex) {
                // The digits passed the regex but exceed an int, as in 3000000000m.
                throw new CoreException("Invalid time " + amount + ": " + matcher.group(1) + " is too large", ex);
            }
            char unit = matcher.group(2).charAt(0);
            // Only lowercase m reaches MINUTE, because the regex allows just these four units.
            int field = unit == 'M' ? Calendar.MONTH : unit == 'd' ? Calendar.DAY_OF_MONTH : unit == 'h' ? Calendar.HOUR_OF_DAY : Calendar.MINUTE;
            // Calendar.add carries over, so adding 90m at 10:45 gives 12:15.
            calendar.add(field, value);
        }
        return calendar.getTimeInMillis();
    }

    /** `dd/MM/yyyy HH:mm:ss` in the server's time zone. */
    public static String getFormatedTime(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(millis));
    }
}
