package com.dallator.xml.core.bom;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * An object enabling language-sensitive date and time formatting.
 */
public class DateTimeFormat extends AbstractFormat {

  private final Scriptable scope;

  private DateTimeFormat(final NativeArray locales, final NativeObject options, Scriptable scope) {
    this(scope, options, locales.toArray());
  }

  private DateTimeFormat(final String locales, final NativeObject options, Scriptable scope) {
    this(scope, options, locales);
  }

  private DateTimeFormat(Scriptable scope, final NativeObject options, final Object... locales) {
    super(new OptionsContainer(options, locales));
    this.scope = scope;
  }

  /**
   * Getter for the formatted String.
   *
   * @param d
   *          The {@link Date} to format. Must not be {@code null}.
   * @return A string representing the given date according to the locale and formatting options of the
   *         DateTimeFormat.
   */
  public String format(Date d) {
    return options.resolveOption(d);
  }

  /**
   * Getter for the properties.
   *
   * @return A new object with properties reflecting the locale and date and time formatting options computed during
   *         initialization of the object.
   */
  @Override
  public OptionsContainer resolvedOptions() {
    return (OptionsContainer) options;
  }

  /**
   * Get a {@link NativeArray} containing the elements of the formatted String, each with a type and a value.
   *
   * @param d
   *          The {@link Date} to format. Must not be {@code null}.
   * @return A {@link NativeArray} containing objects representing the individual parts of the time and date format.
   */
  public NativeArray formatToParts(Date d) {
    String pattern = null;
    // Only a SimpleDateFormat exposes a pattern. For any other DateFormat an empty array is
    // returned.
    if (((OptionsContainer) options).getDateFormat() instanceof SimpleDateFormat) {
      SimpleDateFormat dateFormat = (SimpleDateFormat) ((OptionsContainer) options).getDateFormat();
      pattern = dateFormat.toPattern();
    }

    // The context is resolved from the scope captured at construction, not from the caller.
    JavaScriptContext jsContext = JavaScriptContext.getJavaScriptContext(scope);

    if (pattern != null) {

      // The pattern is split into runs of letters that map to the same part type; each run is
      // formatted on its own with the resolved locale and becomes one part. For "dd.MM.yyyy" this
      // yields day "dd", literal ".", month "MM", literal ".", year "yyyy".
      List<Object> parts = new LinkedList<>();
      String type = null;
      String accumulator = "";
      Object dateTimePart = null;
      boolean inQuote = false;

      // One extra step past the end has no type and closes the last run.
      for (int i = 0; i <= pattern.length(); i++) {
        char c = (i < pattern.length()) ? pattern.charAt(i) : 0;

        // Characters between quotes are literal text, whatever letters they are.
        if (c == '\'') {
          inQuote = !inQuote;
        }
        String currentType = (i == pattern.length()) ? null
            : (inQuote ? DateTimePart.LITERAL : DateTimePart.typeForPattern(c));

        if (type == null) {
          type = currentType;
        }

        // Types are compared by reference, which works because typeForPattern only returns the
        // shared constants. A run closes when the type changes or the end of the pattern is reached.
        if (currentType != type) {

          // Quoted literal text in the pattern is passed through SimpleDateFormat with its quotes,
          // so a quote character is consumed by the formatter rather than shown.
          SimpleDateFormat partFormat = new SimpleDateFormat(accumulator, ((OptionsContainer) options).getULocale());
          partFormat.setTimeZone(((OptionsContainer) options).getDateFormat().getTimeZone());
          dateTimePart = DateTimePart.create(type, partFormat.format(d));

          if (dateTimePart != null) {
            parts.add(jsContext.wrapIntoScriptable(dateTimePart, scope));
          }
          accumulator = "";
        }
        // Adds the character after any flush so that it opens the next run.
        accumulator += c;
        type = currentType;
      }

      return jsContext.newArray(parts.toArray(new Object[parts.size()]));
    } else {
      return jsContext.newArray(new Object[] {});
    }
  }

  /**
   * An object wrapping the String value of a single date or time format element.
   */
  @ConsoleLoggable
  public static class DateTimePart {

    private static final String LITERAL = "literal";
    private static final String TIME_ZONE_NAME = "timeZoneName";
    private static final String SECOND = "second";
    private static final String MINUTE = "minute";
    private static final String HOUR = "hour";
    private static final String DAY_PERIOD = "dayPeriod";
    private static final String WEEKDAY = "weekday";
    private static final String DAY = "day";
    private static final String WEEK = "week";
    private static final String MONTH = "month";
    private static final String QUARTER = "quarter";
    private static final String YEAR = "year";
    private static final String ERA = "era";

    private final String type;

    private final String value;

    public DateTimePart(String type, String value) {
      this.type = type;
      this.value = value;
    }

    /**
     * A null type yields no part, and the caller skips null parts. typeForPattern never returns
     * null, so every run produces a part.
     */
    protected static DateTimePart create(String type, String pattern) {
      if (type != null) {
        return new DateTimePart(type, pattern);
      } else {
        return null;
      }
    }

    /**
     * Maps one ICU pattern letter to an Intl part type. Any character that is not listed,
     * including separators and quote marks, counts as a literal.
     */
    protected static String typeForPattern(char pattern) {
      switch (pattern) {
      case 'G':
        return ERA;
      case 'y':
      case 'Y':
      case 'u':
      case 'U':
      case 'r':
        return YEAR;
      case 'q':
      case 'Q':
        return QUARTER;
      case 'M':
      case 'L':
        return MONTH;
      case 'w':
      case 'W':
        return WEEK;
      case 'd':
      case 'D':
      case 'F':
      case 'g':
        return DAY;
      case 'E':
      case 'e':
      case 'c':
        return WEEKDAY;
      case 'a':
        return DAY_PERIOD;
      case 'H':
      case 'h':
      case 'K':
      case 'k':
        return HOUR;
      case 'm':
        return MINUTE;
      case 's':
        return SECOND;
      case 'z':
      case 'Z':
      case 'O':
      case 'v':
      case 'V':
      case 'X':
      case 'x':
        return TIME_ZONE_NAME;
      default:
        return LITERAL;
      }
    }

    public String getType() {
      return type;
    }

    public String getValue() {
      return value;
    }

  }

  /**
   * An object whose properties correspond to the options and some computed properties of the current
   * {@link DateTimeFormat}.
   */
  public static class OptionsContainer extends AbstractOptionsContainer {

    private static final String DEFAULT_SKELETON = "yyyyMMdd";

    private static final String LONG = "long";
    private static final String SHORT = "short";
    private static final String NARROW = "narrow";
    private static final String TWO_DIGIT = "2-digit";
    private static final String NUMERIC = "numeric";

    private static final String LONG_STYLE = LONG;
    private static final String SHORT_STYLE = SHORT;
    private static final String NARROW_STYLE = NARROW;

    private static final String LONG_WIDTH = LONG;
    private static final String SHORT_WIDTH = SHORT;
    private static final String NARROW_WIDTH = NARROW;
    private static final String TWO_DIGIT_WIDTH = TWO_DIGIT;
    private static final String NUMERIC_WIDTH = NUMERIC;

    private static final String TWO_DIGIT_FIELD = TWO_DIGIT;
    private static final String NUMERIC_FIELD = NUMERIC;

    private static final String TWO_DIGIT_MONTH = TWO_DIGIT;
    private static final String NUMERIC_MONTH = "numeric";

    private static final String TWO_DIGIT_DAY = TWO_DIGIT;
    private static final String NUMERIC_DAY = "numeric";

    private static final String TWO_DIGIT_HOUR = TWO_DIGIT;
    private static final String NUMERIC_HOUR = NUMERIC;

    private static final String SHORT_ZONE = SHORT;
    private static final String LONG_ZONE = LONG;

    private static final String HOUR_CYCLE_H24 = "h24";
    private static final String HOUR_CYCLE_H23 = "h23";
    private static final String HOUR_CYCLE_H12 = "h12";
    private static final String HOUR_CYCLE_H11 = "h11";

    private static final String BASIC = "basic";
    private static final String BEST_FIT = "best fit";

    private final DateFormat dateFormat;
    private Boolean hour12 = null;

    private String era = null;
    private String year = null;
    private String weekday = null;
    private String month = null;
    private String day = null;
    private String hour = null;
    private String minute = null;
    private String second = null;
    private String timeZoneName = null;
    private String hourCycle = null;
    private TimeZone timeZone = null;
    private ULocale locale = null;

    /**
     * Reads the options in a fixed order and appends one ICU skeleton fragment per field option.
     * Any value outside the listed choices is passed to throwInvalidOption. Locale, time zone and
     * format are resolved even when options is null.
     */
    protected OptionsContainer(NativeObject options, Object... locales) {
      super(options, locales);

      // With no locales given, "en-US" is used for resolution and for the tag check below.
      if (locales == null || locales.length == 0) {
        locales = new String[] { "en-US" };
      }

      OptionParser opt = null;
      StringBuilder sb = new StringBuilder();

      if (options != null) {

        // Each get call reads the next named property from the same options object. The chain is
        // only followed when options is not null.
        opt = new OptionParser(options).get("localeMatcher");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case "lookup":
          case BEST_FIT:
            locale = resolveLocale(locales);
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { "lookup", BEST_FIT });
          }
        }

        // An absent localeMatcher still resolves the locale. Both accepted matcher values resolve
        // it in the same way.
        if(locale==null) {
          locale = resolveLocale(locales);
        }

        opt = opt.get("timeZone");

        if (opt.valueAsString() != null) {
          // The ID is passed to ICU as given. An ID that ICU does not recognise is not rejected
          // here.
          timeZone = TimeZone.getTimeZone(opt.valueAsString(), TimeZone.TIMEZONE_ICU);
        }

        opt = opt.get("hour12");

        if (opt.valueAsBoolean() != null) {
          hour12 = opt.valueAsBoolean();
        }

        // hourCycle is stored but does not choose the hour pattern. hourPattern looks only at
        // hour12 and the locale.
        opt = opt.get("hourCycle");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case HOUR_CYCLE_H11:
            hourCycle = HOUR_CYCLE_H11;
            break;
          case HOUR_CYCLE_H12:
            hourCycle = HOUR_CYCLE_H12;
            break;
          case HOUR_CYCLE_H23:
            hourCycle = HOUR_CYCLE_H23;
            break;
          case HOUR_CYCLE_H24:
            hourCycle = HOUR_CYCLE_H24;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { HOUR_CYCLE_H11, HOUR_CYCLE_H12, HOUR_CYCLE_H23,
                HOUR_CYCLE_H24 });
          }
        }

        // formatMatcher is validated only, because both accepted values behave the same.
        opt = opt.get("formatMatcher");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case BASIC:
          case BEST_FIT:
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { BASIC, BEST_FIT });
          }
        }

        // Formatting options...

        opt = opt.get("weekday");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case LONG_WIDTH: // long
            sb.append("EEEE");
            weekday = LONG_WIDTH;
            break;
          case SHORT_WIDTH:
            sb.append("E");
            weekday = SHORT_WIDTH;
            break;
          case NARROW_WIDTH:
            sb.append("EEEEE");
            weekday = NARROW_WIDTH;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NARROW, SHORT, LONG });
          }
        }

        opt = opt.get("era");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case LONG_STYLE:
            sb.append("GGGG");
            era = LONG;
            break;
          case SHORT_STYLE:
            sb.append("G");
            era = SHORT;
            break;
          case NARROW_STYLE:
            sb.append("GGGGG");
            era = NARROW;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NARROW, SHORT, LONG });
          }
        }

        opt = opt.get("year");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case TWO_DIGIT_FIELD:
            sb.append("yy");
            year = TWO_DIGIT_FIELD;
            break;
          case NUMERIC_FIELD:
            sb.append("yyyy");
            year = NUMERIC_FIELD;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT });
          }
        }

        opt = opt.get("month");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case NUMERIC_FIELD:
            sb.append("M");
            month = NUMERIC_MONTH;
            break;
          case TWO_DIGIT_FIELD:
            sb.append("MM");
            month = TWO_DIGIT_MONTH;
            break;
          case SHORT_STYLE:
            sb.append("MMM");
            month = SHORT;
            break;
          case LONG_STYLE:
            sb.append("MMMM");
            month = LONG;
            break;
          case NARROW_STYLE:
            sb.append("MMMMM");
            month = NARROW;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT, NARROW, SHORT, LONG });
          }
        }

        opt = opt.get("day");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case NUMERIC_FIELD:
            sb.append("d");
            day = NUMERIC_DAY;
            break;
          case TWO_DIGIT_FIELD:
            sb.append("dd");
            day = TWO_DIGIT_DAY;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT });
          }
        }

        // hour12 must already be parsed when this runs, because hourPattern depends on it.
        opt = opt.get("hour");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case NUMERIC_FIELD:
            sb.append(hourPattern(opt.valueAsString()));
            hour = NUMERIC_HOUR;
            break;
          case TWO_DIGIT_FIELD:
            sb.append(hourPattern(opt.valueAsString()));
            hour = TWO_DIGIT_HOUR;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT });
          }
        }

        opt = opt.get("minute");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case NUMERIC_FIELD:
            sb.append("m");
            minute = NUMERIC;
            break;
          case TWO_DIGIT_FIELD:
            sb.append("mm");
            minute = TWO_DIGIT;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT });
          }
        }

        opt = opt.get("second");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case NUMERIC_FIELD:
            sb.append("s");
            second = NUMERIC;
            break;
          case TWO_DIGIT_FIELD:
            sb.append("ss");
            second = TWO_DIGIT;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { NUMERIC, TWO_DIGIT });
          }
        }

        opt = opt.get("timeZoneName");

        if (opt.valueAsString() != null) {
          switch (opt.valueAsString()) {
          case SHORT_ZONE:
            sb.append("z");
            timeZoneName = SHORT_ZONE;
            break;
          case LONG_ZONE:
            sb.append("zzzz");
            timeZoneName = LONG_ZONE;
            break;
          default:
            throwInvalidOption(opt.name(), new String[] { SHORT_ZONE, LONG_ZONE });
          }
        }

      }

      if (locale == null) {
        locale = resolveLocale(locales);
      }

      // With no field options the skeleton "yyyyMMdd" is used, so the default output shows a
      // numeric date only. ICU reorders skeleton fields into the locale's preferred pattern, so
      // the order in which they are appended does not matter.
      if (sb.length() == 0) {
        dateFormat = DateFormat.getInstanceForSkeleton(DEFAULT_SKELETON, locale);
      } else {
        dateFormat = DateFormat.getInstanceForSkeleton(sb.toString(), locale);
      }

      // Without a timeZone option the JVM default zone is used, so output depends on the host.
      if (timeZone == null) {
        timeZone = TimeZone.getDefault();
      }

      // The tag check runs after the format has been built, so an invalid tag still raises a
      // RangeError even when resolution succeeded.
      if (!acceptAll(locales)) {
        throwRangeError("invalid language tag: " + Arrays.toString(locales));
      }

      dateFormat.setTimeZone(timeZone);
    }

    /**
     * Getter for a formatted date with the resolved locale and formatting options.
     *
     * @param date
     *          The {@link Date} to format. Must not be {@code null}.
     * @return A string representing the given date according to the locale and formatting options of the
     *         DateTimeFormat.
     */
    @Override
    protected String resolveOption(Object date) {
      // Anything other than a Date raises a RangeError instead of being coerced.
      if (!(date instanceof Date)) {
        throwRangeError("Provided date is not in valid range.");
      }
      return dateFormat.format(date);
    }

    /**
     * The requested time zone (i.e. an available Time Zone Database identifier) if one was included in the options, and
     * the default time zone otherwise.
     *
     * @return The resolved time zone for the formatter.
     */
    public String getTimeZone() {
      return timeZone.getID();
    }

    /**
     * Getter for the requested value of the hour12 option if present, otherwise a value computed from the resolved
     * value of the hourCycle if present. If both hour12 and hourCycle are absent, the value is inferred from the locale
     * if the hour option is present, and undefined otherwise.
     *
     * @return The resolved hour cycle option value for the formatter.
     */
    public Object getHour12() {
      // An explicit hour12 takes precedence. Otherwise the value comes from hourCycle, compared by
      // reference with the constants that the constructor assigned. Failing that, it is the locale
      // preference when an hour was requested, and undefined otherwise.
      if (hour12 == null) {
        if (hourCycle == HOUR_CYCLE_H11 || hourCycle == HOUR_CYCLE_H12) {
          return true;
        } else if (hourCycle == HOUR_CYCLE_H23 || hourCycle == HOUR_CYCLE_H24) {
          return false;
        } else {
          return (hour != null) ? prefers12Hour() : Undefined.instance;
        }
      } else {
        return hour12;
      }

    }

    /**
     * Getter for the requested value of the era option.
     *
     * @return The resolved era option value for the formatter.
     */
    public Object getEra() {
      return (era == null) ? Undefined.instance : era;
    }

    /**
     * Getter for the requested value of the year option. Defaults to numeric.
     *
     * @return The resolved year option value for the formatter.
     */
    public Object getYear() {
      return (year == null) ? NUMERIC : year;
    }

    /**
     * Getter for the requested value of the weekday option.
     *
     * @return The resolved weekday option value for the formatter.
     */
    public Object getWeekday() {
      return (weekday == null) ? Undefined.instance : weekday;
    }

    /**
     * Getter for the requested value of the month option. Defaults to numeric.
     *
     * @return The resolved month option value for the formatter.
     */
    public Object getMonth() {
      return (month == null) ? NUMERIC : month;
    }

    /**
     * Getter for the requested value of the day option. Defaults to numeric.
     *
     * @return The resolved day option value for the formatter.
     */
    public Object getDay() {
      return (day == null) ? NUMERIC : day;
    }

    /**
     * Getter for the requested value of the hour option.
     *
     * @return The resolved hour option value for the formatter.
     */
    public Object getHour() {
      return (hour == null) ? Undefined.instance : hour;
    }

    /**
     * Getter for the requested value of the minute option.
     *
     * @return The resolved minute option value for the formatter.
     */
    public Object getMinute() {
      return (minute == null) ? Undefined.instance : minute;
    }

    /**
     * Getter for the requested value of the second option.
     *
     * @return The resolved second option value for the formatter.
     */
    public Object getSecond() {
      return (second == null) ? Undefined.instance : second;
    }

    /**
     * Getter for the requested value of the timeZoneName option.
     *
     * @return The resolved timeZoneName option value for the formatter.
     */
    public Object getTimeZoneName() {
      return (timeZoneName == null) ? Undefined.instance : timeZoneName;
    }

    /**
     * Getter for the requested value of the hourCycle option if hour12 is not present.
     *
     * @return The resolved hour cycle option value for the formatter.
     */
    public Object getHourCycle() {
      // hourCycle is reported only when hour12 was not given, so the two never appear together.
      return (hour12 == null && hourCycle != null) ? hourCycle : Undefined.instance;
    }

    /**
     * Getter for the Unicode calendar identifier of the resolved locale.
     *
     * @return The resolved calendar for the formatter.
     */
    public String getCalendar() {
      return Calendar.getInstance(locale).getType();
    }

    /**
     * Getter for the resolved locale of the formatter.
     *
     * @return The resolved locale of the formatter.
     */
    public String getLocale() {
      return super.localeTag(locale);
    }

    /**
     * Getter for the numbering system of the resolved locale.
     *
     * @return The resolved numbering system for the formatter.
     */
    public String getNumberingSystem() {
      return super.numberingSystem(locale);
    }

    protected DateFormat getDateFormat() {
      return dateFormat;
    }

    protected ULocale getULocale() {
      return locale;
    }

    /**
     * Returns an empty string for any other cycle. hourCycleType only returns h12 or h23, so an
     * h11 or h24 pattern is never produced. Examples: numeric gives "h" or "H", and 2-digit gives
     * "hh" or "HH".
     */
    private String hourPattern(String hour) {
      String hourPattern = "";
      switch (hourCycleType()) {
      case HOUR_CYCLE_H11:
        hourPattern = NUMERIC_FIELD.equals(hour) ? "K" : "KK";
        break;
      case HOUR_CYCLE_H12:
        hourPattern = NUMERIC_FIELD.equals(hour) ? "h" : "hh";
        break;
      case HOUR_CYCLE_H23:
        hourPattern = NUMERIC_FIELD.equals(hour) ? "H" : "HH";
        break;
      case HOUR_CYCLE_H24:
        hourPattern = NUMERIC_FIELD.equals(hour) ? "k" : "kk";
        break;
      default:
        break;
      }
      return hourPattern;
    }

    /**
     * Only H12 or H23 is returned. When hour12 is absent, the locale's short time pattern decides
     * between them.
     */
    private String hourCycleType() {
      if (hour12 == null) {
        return (prefers12Hour()) ? HOUR_CYCLE_H12 : HOUR_CYCLE_H23;
      } else {
        return (hour12) ? HOUR_CYCLE_H12 : HOUR_CYCLE_H23;
      }
    }

    /**
     * A locale counts as 24-hour when its short time pattern contains "H" or "k". A pattern that
     * is not a SimpleDateFormat defaults to 12-hour.
     */
    private boolean prefers12Hour() {
      DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

      if (dateFormat instanceof SimpleDateFormat) {
        String pattern = ((SimpleDateFormat) dateFormat).toPattern();
        if (pattern.contains("k") || pattern.contains("H")) {
          return false;
        }
      }
      return true;
    }
  }

  public static final Function getConstructorFunction(Scriptable scope) {

    // The constructor of DateTimeFormat.
    final BaseFunction intlDateTimeFormat = new BaseFunction(scope, null) {

      @Override
      public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        String locales = null;
        NativeArray arrLocales = null;
        NativeObject options = null;

        // A string locale takes precedence over an array. Any other first argument, or none at
        // all, leaves both null, and the default locale is then used.
        if (args.length > 0 && args[0] instanceof String) {
          locales = (String) args[0];
        } else if (args.length > 0 && args[0] instanceof NativeArray) {
          arrLocales = (NativeArray) args[0];
        }

        // An options argument that is not a plain object is ignored rather than rejected.
        if (args.length > 1 && args[1] instanceof NativeObject) {
          options = (NativeObject) args[1];
        }

        if (arrLocales != null) {
          return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new DateTimeFormat(arrLocales, options, scope), null);
        } else {
          return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new DateTimeFormat(locales, options, scope), null);
        }

      }
    };

    defineSupportedLocalesOf(intlDateTimeFormat);

    return JsInitializer.initBaseFunctionProto(intlDateTimeFormat, scope);
  }

}
