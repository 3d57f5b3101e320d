/*
 * Checks three core helpers without sending any game traffic. TimeUtils turns an amount such as
 * "30m" into epoch milliseconds that far after now. CollectionUtils parses a printed list into a
 * set of integers. Communicator.format fills in placeholders and colour codes.
 */
package me.TalneVex.LockClient.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;

import me.TalneVex.LockClient.core.exceptions.CoreException;
import me.TalneVex.LockClient.core.list.CollectionUtils;
import me.TalneVex.LockClient.core.time.TimeUtils;
import me.TalneVex.LockClient.core.util.Communicator;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    private static final ZoneId UTC = ZoneId.of("UTC");

    @Test
    void timeAmountsAddTheirUnitToNowAndBadOnesAreRefused() throws CoreException {
        // The unit letters are m for minutes, d for days, M for months and h for hours, matching
        // the cases in plus().
        String[] amounts = {"30m", "2d", "1M", "1h"};
        for (String amount : amounts) {
            // The two readings taken just before and just after the call bound the result. For
            // example, a 30m call made at 12:00:00.000 must land between 12:30:00.000 and the
            // second reading.
            long before = plus(ZonedDateTime.now(UTC), amount);
            long got = TimeUtils.getTimeInMillis("UTC", amount);
            long after = plus(ZonedDateTime.now(UTC), amount);
            assertTrue(before <= got && got <= after, amount + " gave " + got + ", not in [" + before + ", " + after + "]");
        }
        // A refused amount throws CoreException, and its message must contain the bad text.
        CoreException ex = assertThrows(CoreException.class, () -> TimeUtils.getTimeInMillis("UTC", "1x2d"));
        assertTrue(ex.getCoreMessage().contains("1x2d"), ex.getCoreMessage());
    }

    /**
     * Adds the amount's unit to now, using ZonedDateTime. Any amount that is not listed, including
     * "1h", falls to the one-hour default.
     */
    private static long plus(ZonedDateTime now, String amount) {
        switch (amount) {
            case "30m": return now.plusMinutes(30).toInstant().toEpochMilli();
            case "2d": return now.plusDays(2).toInstant().toEpochMilli();
            case "1M": return now.plusMonths(1).toInstant().toEpochMilli();
            default: return now.plusHours(1).toInstant().toEpochMilli();
        }
    }

    @Test
    void printedListsBecomeIntegerSetsAndBadNumbersAreRefused() throws CoreException {
        // The brackets are dropped and the text is split on ", ", so "[0, 2]" becomes {0, 2}. A
        // part that is not a number throws CoreException.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), CollectionUtils.toIntegerHashSet("[0, 2]", ", "));
        assertThrows(CoreException.class, () -> CollectionUtils.toIntegerHashSet("[0, x]", ", "));
    }

    @Test
    void formatFillsArgumentsUnquotesAndColours() {
        Communicator communicator = new Communicator("&8[Test]");
        // {0} takes "Bob", the doubled quote becomes one quote, and &a turns into the § colour
        // code. The "[Test]" prefix does not appear in the result.
        assertEquals("Bob isn't \u00a7aready", communicator.format("{0} isn''t &aready", "Bob"));
    }
}
