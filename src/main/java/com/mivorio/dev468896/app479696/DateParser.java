package com.mivorio.dev468896.app479696;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates feeds give: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT", with or without the day
 * name, seconds or zone) and ISO 8601 ("2003-06-10T04:00:00Z", "2003-06-10T04:00:00.000+02:00",
 * "2003-06-10").
 */
public final class DateParser {
    /**
     * The first pattern that reads the whole text wins. Forms with seconds or zone come before
     * their shorter variants.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * The date, or null when the text fits none of the forms. A form without zone reads as UTC.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new SimpleDateFormat per pattern and call, because one instance is not safe to
            // share between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Zone-less forms read as UTC. Patterns with Z, z or XXX take the zone from the text
            // instead.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict reading: out-of-range fields such as 31 Feb fail instead of rolling over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // This form of parse accepts a prefix. Requiring the index at the end keeps
            // "yyyy-MM-dd" from taking just the date part of a longer text.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
