package com.zenvebex.proximity.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility for timestamp & time interval formatting and parsing.
 */
public final class TimeUtils {

    private TimeUtils() {
        // Hide constructor
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps
     * ASCII digits whatever the device locale is.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatLocal = new ThreadLocal<>();

    /**
     * Uses the device default time zone, as dtFormatter does.
     */
    private static SimpleDateFormat dateFormatter() {
        if (dateFormatLocal.get() == null) {
            dateFormatLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        }
        return dateFormatLocal.get();
    }

    private static final ThreadLocal<SimpleDateFormat> dtFormatLocal = new ThreadLocal<>();

    private static SimpleDateFormat dtFormatter() {
        if (dtFormatLocal.get() == null) {
            dtFormatLocal.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
        }
        return dtFormatLocal.get();
    }

    private static final ThreadLocal<SimpleDateFormat> tsFormatLocal = new ThreadLocal<>();

    /**
     * Only the ts and ISO formatters are pinned to UTC.
     */
    private static SimpleDateFormat tsFormatter() {
        if (tsFormatLocal.get() == null) {
            tsFormatLocal.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US));
            tsFormatLocal.get().setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return tsFormatLocal.get();
    }

    private static final ThreadLocal<SimpleDateFormat> isoFormatLocal = new ThreadLocal<>();

    private static SimpleDateFormat isoFormatter() {
        if (isoFormatLocal.get() == null) {
            isoFormatLocal.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US));
            isoFormatLocal.get().setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return isoFormatLocal.get();
    }

    /**
     * Format a date to date string.
     *
     * @param timestamp the date to format
     * @return date string as yyyy-MM-dd
     */
    public static String dateFormat(Date timestamp) {
        return dateFormatter().format(timestamp);
    }

    /**
     * Format a date to datetime string.
     *
     * @param timestamp the date to format
     * @return datetime string as yyyy-MM-dd HH:mm:ss
     */
    public static String dtFormat(Date timestamp) {
        return dtFormatter().format(timestamp);
    }

    /**
     * Format a date to UTC timestamp string.
     *
     * @param timestamp the date to format
     * @return timestamp string as yyyy-MM-dd HH:mm:ss Z
     */
    public static String tsFormat(Date timestamp) {
        return tsFormatter().format(timestamp);
    }

    /**
     * Format a date to UTC ISO string.
     *
     * @param timestamp the date to format
     * @return ISO string as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static String isoFormat(Date timestamp) {
        return isoFormatter().format(timestamp);
    }

    /** Parse a timestamp string to a date.
     *  Supports length of 10/19/20++; Supports suffix of Z
     *  10: 	 yyyy-MM-dd
     *  19:  	 yyyy-MM-dd HH:mm:ss
     *  24 Z:    yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     *  20++:	 yyyy-MM-dd HH:mm:ss Z
     *
     * @param s the string to parse
     * @return parsed date, or null
     */
    public static Date parse(String s) {
        if (!TextUtils.isEmpty(s)) {
            if (s.length() == 10) {
                return dateParse(s);
            } else if (s.length() == 19) {
                return dtParse(s);
            } if (s.length() == 24 && s.endsWith("Z")) {
                return isoParse(s);
            } else if (s.length() > 19) {
                return tsParse(s);
            }
        }
        return null;
    }

    /**
     * Parse a date string to a date.
     *
     * @param s the date string to parse (yyyy-MM-dd)
     * @return parsed date, or null
     */
    public static Date dateParse(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                return dateFormatter().parse(s);
            } catch (ParseException e) {
                Logger.e("TimeUtils.dateParse error", e);
            }
        }
        return null;
    }

    /**
     * Parse a datetime string to a date.
     *
     * @param s the datetime string to parse (yyyy-MM-dd HH:mm:ss)
     * @return parsed date, or null
     */
    public static Date dtParse(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                return dtFormatter().parse(s);
            } catch (ParseException e) {
                Logger.e("TimeUtils.dateParse error", e);
            }
        }
        return null;
    }

    /**
     * Parse a timestamp string to a date.
     *
     * @param s the timestamp string to parse (yyyy-MM-dd HH:mm:ss Z)
     * @return parsed date, or null
     */
    public static Date tsParse(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                return tsFormatter().parse(s);
            } catch (ParseException e) {
                Logger.e("TimeUtils.dateParse error", e);
            }
        }
        return null;
    }

    /**
     * Parse an ISO string to a date.
     *
     * @param s the timestamp string to parse (yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     * @return parsed date, or null
     */
    public static Date isoParse(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                return isoFormatter().parse(s);
            } catch (ParseException e) {
                Logger.e("TimeUtils.dateParse error", e);
            }
        }
        return null;
    }

    /**
     * Get time difference between input timestamp and now.
     *
     * @param date a unix timestamp to compare
     * @return time difference as ms
     */
    public static long timeIntervalSinceNow(Date date) {
        return date.getTime() - System.currentTimeMillis();
    }

    /**
     * Get time difference between input timestamp and given timestamp.
     *
     * @param d0 a unix timestamp to compare
     * @param d1 another timestamp to compare
     * @return time difference as ms
     */
    public static long timeIntervalSinceDate(Date d0, Date d1) {
        return d0.getTime() - d1.getTime();
    }

    /**
     * Convert ms-unit time interval to a human readable string.
     * Output sample: "? hour, ? minute, ? second"
     *
     * @param ms     time interval in millisecond
     * @param suffix true to add " ago" if ms is not positive or " from now" if positive
     * @return human readable string
     */
    public static String humanize(long ms, boolean suffix) {
        final int totalSecs = (int) (ms / 1000);
        final int hours = totalSecs / 3600;
        final int minutes = (totalSecs / 60) % 60;
        final int seconds = totalSecs % 60;
        final List<String> value = new ArrayList<>();
        if (hours != 0) {
            value.add(Math.abs(hours) + " hour");
        }
        if (minutes != 0) {
            value.add(Math.abs(minutes) + " minute");
        }
        if (seconds != 0) {
            value.add(Math.abs(seconds) + " second");
        }
        final StringBuilder output = new StringBuilder();
        output.append(TextUtils.join(", ", value));
        if (suffix) {
            output.append(ms > 0 ? " from now" : " ago");
        }
        return output.toString();
    }

    /**
     * Compare two timestamp object.
     *
     * @param d1 timestamp 1
     * @param d2 timestamp 2
     * @return 0 if equal; positive if d1 > d2; negative, otherwise.
     */
    public static int compareTo(Date d1, Date d2) {
        if (d1 != null) {
            if (d2 != null) {
                return d1.compareTo(d2);
            } else {
                return 1;
            }
        } else if (d2 != null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Get OS timezone in milliseconds.
     *
     * @return timezone in milliseconds
     */
    public static int timezoneMillis() {
        return TimeZone.getDefault().getOffset(
            System.currentTimeMillis());
    }

    public static class Unit {
        public static final int MINUTE = 60000;
        public static final int SECOND = 1000;

        private Unit() {
            // Hide constructor
        }
    }

}
