/*
 * Checks FMSDate's conversions: a fixed instant formats to an ISO-8601 UTC string ending in Z and
 * parses back to an equal Date, bad or null input returns the very fallback object passed, and an
 * RFC 1123 HTTP date parses to its epoch millis.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class FMSDateTest {

    @Test
    public void datesRoundTripInUtcAndBadInputGivesTheDefault() {
        Date date = new Date(1738281600000L);
        assertEquals("2025-01-31T00:00:00Z", FMSDate.stringFromDate(date));
        assertEquals(date, FMSDate.dateFromString("2025-01-31T00:00:00Z", null));

        Date fallback = new Date();
        assertSame(fallback, FMSDate.dateFromString(null, fallback));
        // A day/month/year string is not the accepted form, so the same fallback instance comes
        // back.
        assertSame(fallback, FMSDate.dateFromString("31/01/2025", fallback));
        assertTrue(FMSDate.distantPast().before(new Date(-30000000000000L)));
    }

    @Test
    public void httpDatesAreRead() {
        assertEquals(784111777000L, FMSDate.dateFromRFC1123String("Sun, 06 Nov 1994 08:49:37 GMT", null).getTime());
        Date fallback = new Date();
        assertSame(fallback, FMSDate.dateFromRFC1123String("not a date", fallback));
    }
}
