package com.zalnolin.fmslib.xml.plist.domain;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A plist date: ISO-8601 in UTC, e.g. 2025-01-31T00:00:00Z. Licence expiry is read from these,
 * so the whole text must match the format exactly.
 */
public class Date implements PListObject {

    private java.util.Date value;

    @Override
    public PListObjectType getType() {
        return PListObjectType.DATE;
    }

    public java.util.Date getValue() {
        return value;
    }

    public void setValue(java.lang.String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        java.lang.String s = text.trim();
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = format.parse(s, position);
        if (date == null || position.getIndex() != s.length()) {
            throw new ParseException("Bad plist date: " + text,
                    date == null ? position.getErrorIndex() : position.getIndex());
        }
        value = date;
    }
}
