/*
 * Parses date strings by trying caller formats, then a fixed list of ISO, US and German patterns,
 * then epoch milliseconds, and resolves time-zone ids, including an encoded form carrying an
 * offset and its yearly minimum and maximum. The shared SimpleDateFormat templates are never
 * handed out or parsed with directly: getters and cloneWithZone work on clones, since a
 * SimpleDateFormat holds mutable calendar and zone state and is not synchronized. The static
 * initializer maps each listed zone's yearly offset range to its id, which getTimeZone uses to
 * turn an encoded range back into a named zone with daylight rules.
 */
package com.dallator.util;

import com.dallator.css.dom.util.CSSParserToolkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeHelper {
    private static final SimpleDateFormat isoMillisZoneFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final SimpleDateFormat isoMillisFormat       = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat isoZoneFormat         = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final SimpleDateFormat isoZoneLetterFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    private static final SimpleDateFormat isoDateTimeFormat     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat isoMinutesZoneFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private static final SimpleDateFormat isoMinutesFormat      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
    private static final SimpleDateFormat isoDateZoneFormat     = new SimpleDateFormat("yyyy-MM-ddZ", Locale.US);
    private static final SimpleDateFormat isoDateFormat         = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat usDateTimeZoneFormat   = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssZ a", Locale.US);
    private static final SimpleDateFormat usDateTimeZoneNameFormat   = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a zzz", Locale.US);
    private static final SimpleDateFormat usDateTimeFormat       = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static final SimpleDateFormat germanDateTimeZoneFormat   = new SimpleDateFormat("dd.MM.yyyy HH:mm:ssZ", Locale.GERMANY);
    private static final SimpleDateFormat germanDateTimeZoneNameFormat   = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss zzz", Locale.GERMANY);
    private static final SimpleDateFormat germanDateTimeFormat       = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
    private static final SimpleDateFormat frenchDateTimeZoneFormat   = new SimpleDateFormat("dd/MM/yyyy HH:mm:ssZ", Locale.FRANCE);
    private static final SimpleDateFormat frenchDateTimeZoneNameFormat   = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz", Locale.FRANCE);
    private static final SimpleDateFormat frenchDateTimeFormat       = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);

    /**
     * Tried in this order and the first that parses wins; DateFormat.parse(String) need not
     * consume the whole text, so longer patterns come first, otherwise a full timestamp would be
     * read by the date-only pattern and lose its time. French patterns are reachable only through
     * their getters.
     */
    private static final SimpleDateFormat[] knownFormats = {
            isoMillisZoneFormat,
            isoMillisFormat,
            isoZoneFormat,
            isoZoneLetterFormat,
            isoDateTimeFormat,
            isoMinutesZoneFormat,
            isoMinutesFormat,
            isoDateZoneFormat,
            isoDateFormat,
            usDateTimeZoneFormat,
            usDateTimeZoneNameFormat,
            usDateTimeFormat,
            germanDateTimeZoneFormat,
            germanDateTimeZoneNameFormat,
            germanDateTimeFormat,
    };

    /**
     * Each getter returns a fresh clone, so callers may change its zone or use it on their own
     * thread without touching the template.
     */
    public static final SimpleDateFormat getIsoMillisZoneFormat() {
        return (SimpleDateFormat)isoMillisZoneFormat.clone();
    }

    public static final SimpleDateFormat getIsoMillisFormat() {
        return (SimpleDateFormat)isoMillisFormat.clone();
    }

    public static final SimpleDateFormat getIsoZoneFormat() {
        return (SimpleDateFormat)isoZoneFormat.clone();
    }

    public static final SimpleDateFormat getIsoDateTimeFormat() {
        return (SimpleDateFormat)isoDateTimeFormat.clone();
    }

    public static final SimpleDateFormat getIsoMinutesZoneFormat() {
        return (SimpleDateFormat)isoMinutesZoneFormat.clone();
    }

    public static final SimpleDateFormat getIsoMinutesFormat() {
        return (SimpleDateFormat)isoMinutesFormat.clone();
    }

    public static final SimpleDateFormat getIsoDateZoneFormat() {
        return (SimpleDateFormat)isoDateZoneFormat.clone();
    }

    public static final SimpleDateFormat getIsoDateFormat() {
        return (SimpleDateFormat)isoDateFormat.clone();
    }

    public static final SimpleDateFormat getUsDateTimeZoneFormat() {
        return (SimpleDateFormat)usDateTimeZoneFormat.clone();
    }

    public static final SimpleDateFormat getUsDateTimeZoneNameFormat() {
        return (SimpleDateFormat)usDateTimeZoneNameFormat.clone();
    }

    public static final SimpleDateFormat getUsDateTimeFormat() {
        return (SimpleDateFormat)usDateTimeFormat.clone();
    }

    public static final SimpleDateFormat getGermanDateTimeZoneFormat() {
        return (SimpleDateFormat)germanDateTimeZoneFormat.clone();
    }

    public static final SimpleDateFormat getGermanDateTimeZoneNameFormat() {
        return (SimpleDateFormat)germanDateTimeZoneNameFormat.clone();
    }

    public static final SimpleDateFormat getGermanDateTimeFormat() {
        return (SimpleDateFormat)germanDateTimeFormat.clone();
    }

    public static final SimpleDateFormat getFrenchDateTimeZoneFormat() {
        return (SimpleDateFormat)frenchDateTimeZoneFormat.clone();
    }

    public static final SimpleDateFormat getFrenchDateTimeZoneNameFormat() {
        return (SimpleDateFormat)frenchDateTimeZoneNameFormat.clone();
    }

    public static final SimpleDateFormat getFrenchDateTimeFormat() {
        return (SimpleDateFormat)frenchDateTimeFormat.clone();
    }

    /**
     * Each id's offset range becomes a map key; ids with the same range overwrite earlier ones, so
     * UTC and GMT both map to 0#0 and GMT, listed later, wins.
     */
    private static final String[] zoneIds = {
            "HST",
            "AST",
            "PST",
            "PST8PDT",
            "MST",
            "MST7MDT",
            "CST",
            "CST6CDT",
            "EST",
            "EST5EDT",
            "PRT",
            "CNT",
            "AGT",
            "BET",
            "UTC",
            "GMT",
            "WET",
            "CET",
            "EET",
    };
    /**
     * Keys are minOffset#maxOffset in minutes over the sampled dates; values are zone ids.
     */
    private static final Map<String, String> zoneNamesByOffset;

    static {
        Map<String, String> m = new HashMap<>(16);
        // Four dates spread over the year, on the first of February, May, August and November,
        // catch both standard and daylight offsets.
        Calendar cal = Calendar.getInstance();
        cal.set(2015, Calendar.FEBRUARY, 1, 0, 0);
        long janTime = cal.getTimeInMillis();
        cal.set(2015, Calendar.MAY, 1, 0, 0);
        long mayTime = cal.getTimeInMillis();
        cal.set(2015, Calendar.AUGUST, 1, 0, 0);
        long augTime = cal.getTimeInMillis();
        cal.set(2015, Calendar.NOVEMBER, 1, 0, 0);
        long novTime = cal.getTimeInMillis();

        for (String zoneId : zoneIds) {
            TimeZone zone = TimeZone.getTimeZone(zoneId);

            // getOffset returns milliseconds including daylight time; dividing by 60000 gives
            // minutes, e.g. 3600000 becomes 60.
            int offset = Math.round(zone.getOffset(janTime) / (60.0f * 1000));
            int offset2 = Math.round(zone.getOffset(mayTime) / (60.0f * 1000));
            int offset3 = Math.round(zone.getOffset(augTime) / (60.0f * 1000));
            int offset4 = Math.round(zone.getOffset(novTime) / (60.0f * 1000));

            int minOffset = Math.min(Math.min(offset, offset2), Math.min(offset3, offset4));
            int maxOffset = Math.max(Math.max(offset, offset2), Math.max(offset3, offset4));

            // A zone one hour ahead in winter and two in summer gets key 60#120.
            m.put(minOffset + "#" + maxOffset, zoneId);
        }
        zoneNamesByOffset = Collections.unmodifiableMap(m);
    }

    /**
     * Returns null when CSSParserToolkit.isEmpty reports the input empty or when nothing below
     * parses. A null timeZone leaves each clone's own zone; a null formats array skips straight to
     * the known patterns.
     */
    public static Date parseDate(String isoDateString, TimeZone timeZone, DateFormat... formats) {
        if (CSSParserToolkit.isEmpty(isoDateString)) {
            return null;
        }

        String trimmed = isoDateString.trim();

        if (formats != null) {
            for (DateFormat format : formats) {
                try {
                    // The first format that does not throw decides the result, even if a later one
                    // would fit better.
                    return cloneWithZone(format, timeZone).parse(trimmed);
                } catch (ParseException e) {
                    // ignore
                }
            }
        }

        for (SimpleDateFormat format : knownFormats) {
            try {
                return cloneWithZone(format, timeZone).parse(trimmed);
            } catch (ParseException e) {
                // ignore
            }
        }

        // check for other format:
        try {
            // Last resort reads the whole trimmed text as epoch milliseconds, e.g. "1000" is one
            // second after the epoch.
            return new Date(Long.parseLong(trimmed));
        } catch (NumberFormatException x) {
            return null;
        }
    }


    /**
     * Accepts a plain zone id or the RO#offset#minOffset#maxOffset form, and falls back to the
     * default zone for unknown ids.
     */
    public static TimeZone getTimeZone(String timeZone) {
        String id = CSSParserToolkit.ensure(timeZone);

        if (id.startsWith("RO#")) {
            String[] st = id.split("#");

            if (st.length == 4) {
                // custom time zone: RO#offset#minOffset#maxOffset, all in minutes
                String key = "";
                try {
                    // A range found in zoneNamesByOffset yields a named zone with its daylight
                    // rules; a number that fails to parse leaves the key unmatched.
                    key = Integer.parseInt(st[2]) + "#" + Integer.parseInt(st[3]);
                } catch (NumberFormatException x) {
                }

                if (zoneNamesByOffset.containsKey(key)) {
                    id = zoneNamesByOffset.get(key);
                } else {
                    int offset = 0;
                    try {
                        offset = Integer.parseInt(st[1]);
                    } catch (NumberFormatException x) {
                    }

                    // Otherwise builds a fixed custom id from the offset alone, e.g. -300 gives
                    // GMT-5:00; an unparsable offset counts as 0.
                    id = "GMT" + (offset < 0 ? "-" : "+") + (Math.abs(offset) / 60) + ":" + CSSParserToolkit.pad("" + (Math.abs(offset) % 60), 2, '0', true);
                }
            }
        }

        TimeZone tz = TimeZone.getTimeZone(id);
        // TimeZone.getTimeZone answers GMT for ids it does not know, so a GMT result for anything
        // other than GMT or GMT0 is treated as not found; custom ids such as GMT-5:00 come back
        // with a different id and are kept.
        if (tz.getID().equals("GMT") && !id.equals("GMT") && !id.equals("GMT0")) {
            // id not found, use default:
            tz = TimeZone.getDefault();
        }

        return tz;
    }

    /**
     * Clones so the shared template's zone is never changed; a null zone keeps the clone's
     * existing zone.
     */
    private static DateFormat cloneWithZone(DateFormat base, TimeZone timeZone) {
        DateFormat df = (DateFormat)base.clone();
        if (timeZone != null) {
            df.setTimeZone(timeZone);
        }
        return df;
    }
}
