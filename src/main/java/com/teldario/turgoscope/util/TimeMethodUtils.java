/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's default time zone and parses
 * that same pattern back.
 */
package com.teldario.turgoscope.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeMethodUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    // SimpleDateFormat is not thread safe, so each call makes its own.
    public static String convertTotime(long ms) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(ms));
    }

    public static long getTimelong(String time) {
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            // Text that does not match the pattern gives 0, the same value as the epoch itself.
            return 0;
        }
    }
}
