package com.dallator.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting for date values in style sheets (attr() date formats, comment dates)
 * and for time stamps in generated sources.
 */
public final class DateUtils {

    /** The default date format: an ISO 8601 date and time without zone. */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /** Accepted when no format is given and the default doesn't match: an ISO 8601 date. */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /** A new instance of the default date format. */
    public static SimpleDateFormat defaultDateFormat() {
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.ENGLISH);
    }

    /** The format of time stamps, the default date format. */
    public static SimpleDateFormat getDateFormat() {
        return defaultDateFormat();
    }

    /** The time zone of the given id, or the default time zone where the id is null or empty. */
    public static TimeZone toTimeZone(String id) {
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /**
     * Parses the whole text with the format in the time zone (the default zone where null).
     * Returns null where the text does not match.
     */
    public static Date parseDate(String text, TimeZone zone, DateFormat format) {
        if (text == null || format == null) {
            return null;
        }
        DateFormat used = (DateFormat) format.clone();
        used.setLenient(false);
        if (zone != null) {
            used.setTimeZone(zone);
        }
        String trimmed = text.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = used.parse(trimmed, position);
        return date != null && position.getIndex() == trimmed.length() ? date : null;
    }

    /**
     * Parses the text with the format; without a format, with the default date format and then as an
     * ISO 8601 date. Returns null where nothing matches.
     */
    public static Date parse(String text, TimeZone zone, DateFormat format) {
        if (format != null) {
            return parseDate(text, zone, format);
        }
        Date date = parseDate(text, zone, defaultDateFormat());
        return date != null ? date : parseDate(text, zone, new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH));
    }
}
