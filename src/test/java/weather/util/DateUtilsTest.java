/*
 * Checks DateUtils against one instant written in several ways: ISO stamps with colon and plain
 * offsets, an RFC 822 date and a start date. A non-date stamp and null must parse to null. Offset
 * hours must be read from the stamp's end, with 0 when it has none.
 */
package weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilsTest {

    // 2024-05-01 19:00:00 UTC
    private static final long INSTANT = 1714590000000L;

    @Test
    public void readsTheTimeStampsTheDataCarries() {
        assertEquals(INSTANT, DateUtils.parseTimeStamp("2024-05-01T19:00:00+00:00").getTime());
        // 14:00 at -05:00 is 19:00 UTC, the same instant.
        assertEquals(INSTANT, DateUtils.parseTimeStamp("2024-05-01T14:00:00-05:00").getTime());
        assertEquals(INSTANT, DateUtils.parseTimeStamp("2024-05-01T19:00:00-0000").getTime());
        assertEquals(INSTANT, DateUtils.parseRfc822("Wed, 01 May 2024 15:00:00 -0400").getTime());
        // 12:00 at -07:00 is also 19:00 UTC.
        assertEquals(INSTANT, DateUtils.parseStartDate("2024-05-01T12:00:00-07:00").getTime());
        assertNull(DateUtils.parseTimeStamp("yesterday"));
        assertNull(DateUtils.parseTimeStamp(null));
    }

    @Test
    public void offsetHoursComeFromTheEndOfTheStamp() {
        assertEquals(-5, DateUtils.parseOffsetHours("2024-05-01T14:00:00-05:00"));
        assertEquals(9, DateUtils.parseOffsetHours("2024-05-01T14:00:00+0900"));
        assertEquals(0, DateUtils.parseOffsetHours("2024-05-01T14:00:00"));
    }
}
