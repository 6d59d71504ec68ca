package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FMSDate {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(GMT);
        return format;
    }

    /**
     * ISO-8601 in UTC, as "2016-02-29T13:45:00Z".
     */
    public static String stringFromDate(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
    }

    /**
     * Reads what stringFromDate writes; a null or unreadable string gives defaultDate.
     */
    public static Date dateFromString(String string, Date defaultDate) {
        return parse("yyyy-MM-dd'T'HH:mm:ss'Z'", string, defaultDate);
    }

    /**
     * Reads an HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static Date dateFromRFC1123String(String string, Date defaultDate) {
        return parse("EEE, dd MMM yyyy HH:mm:ss zzz", string, defaultDate);
    }

    private static Date parse(String pattern, String string, Date defaultDate) {
        if (string == null) {
            return defaultDate;
        }
        try {
            return format(pattern).parse(string);
        } catch (ParseException e) {
            return defaultDate;
        }
    }

    /**
     * The first day of year 1, earlier than any date the app keeps.
     */
    public static Date distantPast() {
        Calendar calendar = Calendar.getInstance(GMT, Locale.US);
        calendar.clear();
        calendar.set(1, Calendar.JANUARY, 1);
        return calendar.getTime();
    }
}
