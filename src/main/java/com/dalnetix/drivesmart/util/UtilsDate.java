/*
 * Converts a Date to and from the web services' text form, using one pattern for both formatting
 * and parsing, and formats dates for display in the device locale.
 */
package com.dalnetix.drivesmart.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the web services exchange them (ISO 8601 with the zone offset, e.g.
 * "2015-03-01T09:30:00+0100") and as the screens show them.
 */
public class UtilsDate {

    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static String formatISO8601(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits the same on every device, and the device's default time zone sets the
        // offset written.
        return new SimpleDateFormat(ISO8601, Locale.US).format(date);
    }

    /**
     * Returns null when the text is not an ISO 8601 date of the form above.
     */
    public static Date parseISO8601(String text) {
        try {
            return new SimpleDateFormat(ISO8601, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date in the long form of the current locale, with the time, e.g. "March 1, 2015 9:30 AM".
     */
    public static String formatLong(Date date) {
        // Uses the default locale and time zone, so the same date prints differently from one
        // device to another.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
    }
}
