/*
 * Implements a script-visible date-time formatter on top of ICU. Script options such as weekday,
 * month, hour and hourCycle become an ICU skeleton. DateTimePatternGenerator adapts that skeleton
 * to the locale, and the result is fixed into one SimpleDateFormat with a time zone. The
 * constructor function reads the locale(s) and options arguments, builds a DateTimeFormat and
 * wraps it for the script runtime. format and formatToParts both use that single formatter.
 * OptionsContainer keeps the resolved option values so its getters can report them, returning
 * Undefined for options that were not requested.
 */
package com.dallator.xml.core.bom;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateTimePatternGenerator;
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
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;

import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class DateTimeFormat extends AbstractFormat{

  /**
   * Script scope the instance was created in; formatToParts uses it to find the JavaScriptContext
   * that builds the returned script objects and array.
   */
  private final Scriptable scope;

  /**
   * A locales array from script is flattened with toArray so every constructor ends in the varargs
   * form below.
   */
  private DateTimeFormat(NativeArray toFormatParam, NativeObject options, Scriptable scope) {
    this(scope, options, toFormatParam.toArray());
  }

  /**
   * A single locale string, possibly null, becomes a one-element varargs array; a null string
   * therefore arrives as an array holding null, not as an empty array.
   */
  private DateTimeFormat(String toFormatParam, NativeObject options, Scriptable scope) {
    this(scope, options, toFormatParam);
  }

  /**
   * All option parsing and pattern building happens in the OptionsContainer constructor, so a bad
   * option or locale fails here, before the instance exists.
   */
  private DateTimeFormat(Scriptable scope, NativeObject options, Object... toFormatParam) {
    super(new OptionsContainer(options, toFormatParam));
    this.scope = scope;
  }

  /**
   * Delegates to OptionsContainer.formatValue, which rejects anything that is not a Date and
   * otherwise uses the prebuilt formatter.
   */
  public String format(Date date) {
    return options.formatValue(date);
  }

  /**
   * The cast holds because every constructor in this class passes an OptionsContainer to the
   * superclass.
   */
  @Override
  public OptionsContainer resolvedOptions() {
    return (OptionsContainer) options;
  }

  /**
   * Walks ICU's attributed output one character at a time and cuts it into parts at each attribute
   * run boundary. Each part becomes a script object with "type" and "value". For example,
   * "1/2/2024" with pattern M/d/y yields month "1", literal "/", day "2", literal "/", year
   * "2024".
   */
  public NativeArray formatToParts(Date date) {
    final AttributedCharacterIterator itr = ((OptionsContainer)options).formatter.formatToCharacterIterator(date);
    itr.first();
    StringBuffer sb = new StringBuffer();
    ArrayList<Object> parts = new ArrayList<>(32);
    JavaScriptContext jc = JavaScriptContext.getJavaScriptContext(scope);
    while(itr.current() != CharacterIterator.DONE) {
      sb = sb.append(itr.current());
      // A character is the last of its run when its index is runLimit - 1. That is where the
      // buffered text is emitted and the buffer is cleared, so adjacent runs with different
      // attributes never merge.
      if(itr.getIndex() == itr.getRunLimit() - 1){
        final Map<Attribute, Object> attributes = itr.getAttributes();
        DateFormat.Field type = null;
        // A run can carry several attributes; only the first DateFormat.Field found decides the
        // type. Runs without one, such as separators, stay null and become "literal".
        if(!CollectionUtils.isEmpty(attributes)){
          for(Object a : attributes.values()) {
            if(a instanceof DateFormat.Field){
              type = (DateFormat.Field)a;
              break;
            }
          }
        }
        parts.add(jc.newObject("type", partTypeOf(type), "value", sb.toString()));
        sb.setLength(0);
      }
      itr.next();
    }
    // The list is copied into a script array through the same context, so the caller gets a native
    // array of plain objects.
    return jc.newArray(parts.toArray(new Object[parts.size()]));
  }

  /**
   * Maps an ICU field to a script part name. Fields tied to a Calendar field use
   * calendarFieldType. Of the fields without one, only the 1-based hour fields, the day period
   * fields and the time zone field get a specific name; every other field falls back to "literal".
   */
  private static String partTypeOf(final DateFormat.Field type){
    if(type == null) return "literal";
    if(type.getCalendarField()>-1) return calendarFieldType(type.getCalendarField());
    String sType = type.toString();
    sType = sType.substring(sType.indexOf("(")+1, sType.indexOf(")"));
    if(type == DateFormat.Field.HOUR1 || type == DateFormat.Field.HOUR_OF_DAY1) return "hour";
    if(type == DateFormat.Field.AM_PM_MIDNIGHT_NOON || type == DateFormat.Field.FLEXIBLE_DAY_PERIOD) return "dayPeriod";
    if(type == DateFormat.Field.TIME_ZONE) return "timeZoneName";

    return "literal";
  }

  /**
   * Several ICU calendar fields collapse to one script name. For example, YEAR, YEAR_WOY and
   * EXTENDED_YEAR all report "year", and both offset fields report "timeZoneName".
   */
  private static String calendarFieldType(int calendarField){
    switch(calendarField){
      case Calendar.ERA                   : return "era";
      case Calendar.YEAR                  : return "year";
      case Calendar.YEAR_WOY              : return "year";
      case Calendar.EXTENDED_YEAR         : return "year";
      case Calendar.MONTH                 : return "month";
      case Calendar.DAY_OF_MONTH          : return "day";
      case Calendar.DAY_OF_YEAR           : return "day";
      case Calendar.DAY_OF_WEEK_IN_MONTH  : return "day";
      case Calendar.JULIAN_DAY            : return "day";
      case Calendar.DAY_OF_WEEK           : return "weekday";
      case Calendar.DOW_LOCAL             : return "weekday";
      case Calendar.AM_PM                 : return "dayPeriod";
      case Calendar.HOUR                  : return "hour";
      case Calendar.HOUR_OF_DAY           : return "hour";
      case Calendar.MINUTE                : return "minute";
      case Calendar.SECOND                : return "second";
      case Calendar.MILLISECOND           : return "fractionalSecond";
      case Calendar.MILLISECONDS_IN_DAY   : return "fractionalSecond";
      case Calendar.ZONE_OFFSET           : return "timeZoneName";
      case Calendar.DST_OFFSET            : return "timeZoneName";
      default                             : return "literal";
    }
  }

  /**
   * Parses the options object once, builds the ICU pattern and formatter, and keeps each resolved
   * option. A field left null means the option was not requested, and its getter then returns
   * Undefined.
   */
  public static class OptionsContainer extends AbstractOptionsContainer{
    private final static String LONG_STYLE = "long";
    private final static String SHORT_STYLE = "short";
    private final static String NARROW_STYLE = "narrow";
    private final static String TWO_DIGIT_STYLE = "2-digit";
    private final static String NUMERIC_STYLE = "numeric";
    /**
     * The per-field aliases all resolve to the same few style strings, so switch cases written
     * with different aliases compare equal.
     */
    private final static String LONG_NAME = LONG_STYLE;
    private final static String SHORT_NAME = SHORT_STYLE;
    private final static String NARROW_NAME = NARROW_STYLE;
    private final static String LONG_MONTH = LONG_STYLE;
    private final static String SHORT_MONTH = SHORT_STYLE;
    private final static String NARROW_MONTH = NARROW_STYLE;
    private final static String TWO_DIGIT_MONTH = TWO_DIGIT_STYLE;
    private final static String NUMERIC_MONTH = NUMERIC_STYLE;
    private final static String TWO_DIGIT_DAY = TWO_DIGIT_STYLE;
    private final static String NUMERIC_DAY = NUMERIC_STYLE;
    private final static String TWO_DIGIT_HOUR = TWO_DIGIT_STYLE;
    private final static String NUMERIC_HOUR = NUMERIC_STYLE;
    private final static String TWO_DIGIT_MINUTE = TWO_DIGIT_STYLE;
    private final static String NUMERIC_MINUTE = NUMERIC_STYLE;
    private final static String TWO_DIGIT_SECOND = TWO_DIGIT_STYLE;
    private final static String NUMERIC_SECOND = NUMERIC_STYLE;
    private final static String SHORT_ZONE = SHORT_STYLE;
    private final static String LONG_ZONE = LONG_STYLE;

    /**
     * The four accepted hourCycle values. The hour12/localized24 pair chooses among them: h11→K,
     * h12→h, h23→H, h24→k.
     */
    private final static String HOUR24_CYCLE = "h24";
    private final static String HOUR23_CYCLE = "h23";
    private final static String HOUR12_CYCLE = "h12";
    private final static String HOUR11_CYCLE = "h11";

    private final static String BASIC_MATCHER = "basic";
    private final static String BEST_FIT_MATCHER = "best fit";


    /**
     * Null means hour12 was neither given nor implied by hourCycle. In that case the getters
     * derive the answer from the locale's preferred hour character.
     */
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

    /**
     * The only formatter used for output. Its time zone is set at the end of the constructor,
     * defaulting to UTC.
     */
    private final DateFormat formatter;
    private TimeZone timeZone = null;
    private ULocale locale = null;

    protected OptionsContainer(NativeObject options, Object... locales) {
      super(options, locales);
      // Falls back to "en-US" only when no locale arguments were passed at all.
      if(locales == null || locales.length == 0) locales = new String[]{"en-US"};

      if(locale == null){
        locale = defaultLocale(locales);
      }

      // The generator is tied to the resolved locale and turns the skeleton below into a
      // locale-specific pattern. It may be replaced later by one built for the locale without
      // keywords.
      DateTimePatternGenerator generator = DateTimePatternGenerator.getInstance(locale);
      StringBuilder formatSkeleton = new StringBuilder();
      String hourSymbol = null;

      if (null == options) options = new NativeObject();
      final OptionParser p = new OptionParser(options);

      // True when none of the date or time fields are given; era and timeZoneName do not count. In
      // that case year, month and day default to numeric, giving the skeleton "yMd".
      final boolean datesAreOff = p.get("day").valueAsString() == null &&
          p.get("month").valueAsString() == null &&
          p.get("year").valueAsString() == null &&
          p.get("weekday").valueAsString() == null &&
          p.get("hour").valueAsString() == null &&
          p.get("minute").valueAsString() == null &&
          p.get("second").valueAsString() == null;

      final OptionParser lm = p.get("localeMatcher");
      if (lm.valueAsString() != null) {
        switch (lm.valueAsString()) {
          // "best fit" falls through to "lookup", so both values resolve the locale the same way;
          // any other value is reported through mustBeEither.
          case BEST_FIT_MATCHER:
            // implementation dependent implementation. Assume base is lookup.
          case "lookup":
            this.locale = defaultLocale(locales);
            break;
          default:
            mustBeEither(lm.name(), new String[] {"lookup", BEST_FIT_MATCHER});
            break;
        }
      }

      if (locale == null) {
        locale = defaultLocale(locales);
      }

      // Each parser is taken from the previous one with get, so later options are read through
      // this chain in the order shown.
      final OptionParser tz = lm.get("timeZone");
      if (tz.valueAsString() != null) {
        // The zone ID is looked up in ICU's own zone data. When no timeZone is given, UTC is
        // applied after the formatter is built.
        this.timeZone = TimeZone.getTimeZone(tz.valueAsString(), TimeZone.TIMEZONE_ICU);
      }


      boolean localized24 = false;

      final OptionParser h12 = tz.get("hour12");
      OptionParser hc = h12;
      if (h12.valueAsBoolean() != null) {
        hour12 = h12.valueAsBoolean();
        // localized24 records whether the locale's preferred hour character is lowercase (h or k).
        // For example, en-US prefers h, so hour12:true gives h12; a locale preferring H gives h11
        // with "K".
        localized24 = Character.isLowerCase(hourCycleChar(generator));
      } else {
        hc = h12.get("hourCycle");
        if (hc.valueAsString() != null) {
          switch (hc.valueAsString()) {
            case HOUR11_CYCLE:
              hour12 = true;
              localized24 = false;
              break;
            case HOUR12_CYCLE:
              hour12 = true;
              localized24 = true;
              break;
            case HOUR23_CYCLE:
              hour12 = false;
              localized24 = false;
              break;
            case HOUR24_CYCLE:
              hour12 = false;
              localized24 = true;
              break;
            default:
              mustBeEither(hc.name(), new String[] {HOUR11_CYCLE, HOUR12_CYCLE, HOUR23_CYCLE, HOUR24_CYCLE});
              break;
          }
        }
      }

      // hourCycle is only read when hour12 is not set
      if (hour12 != null) {
        if (hour12) {
          if (localized24) {
            hourCycle = HOUR12_CYCLE;
            hourSymbol = "h";
          } else {
            hourCycle = HOUR11_CYCLE;
            hourSymbol = "K";
          }
        } else {
          if (localized24) {
            hourCycle = HOUR24_CYCLE;
            hourSymbol = "k";
          } else {
            hourCycle = HOUR23_CYCLE;
            hourSymbol = "H";
          }
        }
      }


      final OptionParser fm = hc.get("formatMatcher");
      if (fm.valueAsString() != null) {
        // the value is only validated, it does not change the pattern
        if (!fm.valueAsString().equals(BEST_FIT_MATCHER) && !fm.valueAsString().equals(BASIC_MATCHER)) {
          mustBeEither(fm.name(), new String[] {BASIC_MATCHER, BEST_FIT_MATCHER});
        }
      }

      {
        final OptionParser wd = fm.get("weekday");

        // Skeleton characters are appended in a fixed order: weekday, era, year, month, day, hour,
        // minute, second, zone. For example, {weekday:"long", month:"short", day:"numeric"} gives
        // "EEEEMMMd".
        if (wd.valueAsString() != null) {
          // If this is set, explicitly or implicitly we need a weekday
          switch (wd.valueAsString()) {
            case NARROW_NAME:
              formatSkeleton.append("EEEEE");
              this.weekday = NARROW_NAME;
              break;
            case SHORT_NAME:
              formatSkeleton.append("E");
              this.weekday = SHORT_NAME;
              break;
            case LONG_NAME:
              formatSkeleton.append("EEEE");
              this.weekday = LONG_NAME;
              break;
            default:
              mustBeEither(wd.name(), new String[] {NARROW_NAME, SHORT_NAME, LONG_NAME});
              break;
          }
        }

        final OptionParser era = wd.get("era");
        if (era.valueAsString() != null) {
          // If era is set, explicitly or implicitly we need an era
          switch (era.valueAsString()) {
            case NARROW_NAME:
              formatSkeleton.append("GGGGG");
              this.era = NARROW_NAME;
              break;
            case SHORT_NAME:
              formatSkeleton.append("G");
              this.era = SHORT_NAME;
              break;
            case LONG_NAME:
              formatSkeleton.append("GGGG");
              this.era = LONG_NAME;
              break;
            default:
              mustBeEither(era.name(), new String[] {NARROW_NAME, SHORT_NAME, LONG_NAME});
              break;
          }
        }

        final OptionParser year = era.get("year");
        if (datesAreOff || year.valueAsString() != null) {
          // If year is set, explicitly or implicitly we need an year
          switch (!datesAreOff ? year.valueAsString() : NUMERIC_STYLE) {
            case NUMERIC_STYLE:
              formatSkeleton.append("y");
              this.year = NUMERIC_STYLE;
              break;
            case TWO_DIGIT_STYLE:
              formatSkeleton.append("yy");
              this.year = TWO_DIGIT_STYLE;
              break;
            default:
              mustBeEither(year.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE});
              break;
          }
        }

        final OptionParser month = year.get("month");
        if (datesAreOff || month.valueAsString()!=null) {
          switch (!datesAreOff ? month.valueAsString() : NUMERIC_STYLE) {
            case NUMERIC_STYLE:
              formatSkeleton.append("M");
              this.month = NUMERIC_STYLE;
              break;
            case TWO_DIGIT_STYLE:
              formatSkeleton.append("MM");
              this.month = TWO_DIGIT_STYLE;
              break;
            case NARROW_NAME:
              formatSkeleton.append("MMMMM");
              this.month = NARROW_NAME;
              break;
            case SHORT_NAME:
              formatSkeleton.append("MMM");
              this.month = SHORT_NAME;
              break;
            case LONG_NAME:
              formatSkeleton.append("MMMM");
              this.month = LONG_NAME;
              break;
            default:
              mustBeEither(month.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE, NARROW_NAME, SHORT_NAME, LONG_NAME});
              break;
          }
        }

        final OptionParser day = month.get("day");
        if (datesAreOff || day.valueAsString()!=null) {
          switch (!datesAreOff ? day.valueAsString() : NUMERIC_STYLE) {
            case NUMERIC_STYLE:
              formatSkeleton.append("d");
              this.day = NUMERIC_STYLE;
              break;
            case TWO_DIGIT_STYLE:
              formatSkeleton.append("dd");
              this.day = TWO_DIGIT_STYLE;
              break;
            default:
              mustBeEither(day.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE});
              break;
          }
        }

        final OptionParser hour = day.get("hour");
        {
          if (hour.valueAsString()!=null) {
            // Without an explicit cycle the skeleton uses "j", so the generator picks the locale's
            // preferred hour character. For example, hour:"2-digit" gives "jj".
            String hourCycleChar = (hourSymbol != null) ? hourSymbol : "j";
            switch (hour.valueAsString()) {
              case NUMERIC_STYLE:
                formatSkeleton.append(hourCycleChar);
                this.hour = NUMERIC_STYLE;
                break;
              case TWO_DIGIT_STYLE:
                formatSkeleton.append(hourCycleChar).append(hourCycleChar);
                this.hour = TWO_DIGIT_STYLE;
                break;
              default:
                mustBeEither(hour.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE});
                break;
            }
          }
        }

        final OptionParser minute = hour.get("minute");
        if (minute.valueAsString()!=null) {
          switch (minute.valueAsString()) {
            case NUMERIC_STYLE:
              formatSkeleton.append("m");
              this.minute = NUMERIC_STYLE;
              break;
            case TWO_DIGIT_STYLE:
              formatSkeleton.append("mm");
              this.minute = TWO_DIGIT_STYLE;
              break;
            default:
              mustBeEither(minute.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE});
              break;
          }
        }

        final OptionParser second = minute.get("second");
        if (second.valueAsString()!=null) {
          switch (second.valueAsString()) {
            case NUMERIC_STYLE:
              formatSkeleton.append("s");
              this.second = NUMERIC_STYLE;
              break;
            case TWO_DIGIT_STYLE:
              formatSkeleton.append("ss");
              this.second = TWO_DIGIT_STYLE;
              break;
            default:
              mustBeEither(second.name(), new String[] {NUMERIC_STYLE, TWO_DIGIT_STYLE});
              break;
          }
        }


        final OptionParser tzn = second.get("timeZoneName");
        if (tzn.valueAsString()!=null) {
          switch (tzn.valueAsString()) {
            case SHORT_NAME:
              formatSkeleton.append("z");
              this.timeZoneName = SHORT_NAME;
              break;
            case LONG_NAME:
              formatSkeleton.append("zzzz");
              this.timeZoneName = LONG_NAME;
              break;
            default:
              mustBeEither(tzn.name(), new String[] {SHORT_NAME, LONG_NAME});
              break;
          }
        }
      }

      String formatSkeletonS = formatSkeleton.toString();

      // adapt to locale
      String formatPattern = generator.getBestPattern(formatSkeletonS);
      // adapt hour depending on localized24
      if(hourSymbol!=null) formatPattern = replaceSkeletonChars(formatPattern, "hHkK", hourSymbol);
      // A pattern containing this marker is regenerated after stripping keywords. Each loop pass
      // clears the first remaining keyword; ICU returns null from getKeywords once none are left.
      if(formatPattern.contains("├")) {
        // Retry with the locale stripped of all its keywords
        ULocale localePlain = locale;
        while(localePlain.getKeywords()!=null) {
          localePlain = localePlain.setKeywordValue(localePlain.getKeywords().next(), null);
        }
        generator = DateTimePatternGenerator.getInstance(localePlain);
        formatPattern = generator.getBestPattern(formatSkeletonS);
      }
      // A pattern with a single z that ends with the full time pattern gets the long time pattern instead
      if(formatPattern.matches("[^z]*z[^z]*")) {
        final String zF4 = "zzzz";
        final String z1 = "z";
        if(formatPattern.endsWith(((SimpleDateFormat)SimpleDateFormat.getTimeInstance(DateFormat.FULL, locale)).toPattern().replace(zF4, z1))) {
          formatPattern = formatPattern.replace(((SimpleDateFormat)SimpleDateFormat.getTimeInstance(DateFormat.FULL, locale)).toPattern().replace(zF4, z1),
              ((SimpleDateFormat)SimpleDateFormat.getTimeInstance(DateFormat.LONG, locale)).toPattern());
        }
      }

      // Use "dd-MMMM" instead of "dd 'de' MMMM" when the other day-month patterns are dash separated
      if(formatSkeletonS.startsWith("MMMMdd") && formatPattern.startsWith("dd 'de' MMMM")
      && (generator.getBestPattern("MMMMMdd").equals("dd-MMMMM") && generator.getBestPattern("MMMdd").equals("dd-MMM"))) {
        formatPattern = formatPattern.replace("dd 'de' MMMM", "dd-MMMM");
      }

      // Use the "Md" pattern when it keeps more of the skeleton than the generated one
      if(formatSkeletonS.length()==3 && formatSkeletonS.charAt(0)=='M' && formatSkeletonS.charAt(2)=='d'){
        if((locale.getLanguage().equals("pt") || locale.getCountry().equals("ZA")
            || (locale.getLanguage().equals("es") && formatSkeletonS.equals("Mdd")))
                  && generator.getSkeleton(generator.getBestPattern("Md")).length()==4
                  && generator.getSkeleton(formatPattern).length()<4) {
          formatPattern = generator.getBestPattern("Md");
        }
      }

      // The pattern is final here; later option changes cannot affect this formatter.
      this.formatter = new SimpleDateFormat(formatPattern, locale);
      if (timeZone == null) {
        timeZone = TimeZone.getTimeZone("UTC");
      }
      // The locale list is checked only after the formatter is built; an unsupported tag is
      // reported through rangeError with the whole list.
      if(!AbstractFormat.alwaysSupported(locales)) {
        rangeError("invalid language tag: " + Arrays.toString(locales));
      }

      this.formatter.setTimeZone(timeZone);
    }

    /**
     * Replaces each character of from with to, but not inside single-quoted literals. For example,
     * from "hHkK" and to "h" turn "HH 'h' mm" into "hh 'h' mm". The result is trimmed in both
     * branches.
     */
    private static final String replaceSkeletonChars(String skeleton, String from, String to) {
      final String out;
      if(!skeleton.contains("'")){
        out = skeleton.replaceAll("[" + from + "]", to).trim();
      } else {
        StringBuilder sk = new StringBuilder();
        boolean inLiteral = false;
        for(char c : skeleton.toCharArray()){
          // The quote character itself is appended either way: the opening quote while inLiteral
          // is true, the closing one through the else branch because a quote is not in from.
          if(c == '\'' ) inLiteral = !inLiteral;
          //Do not replace inside quotations
          if(inLiteral) sk.append(c);
          else {
            if(!from.contains(Character.toString(c)))sk.append(c);
            else sk.append(to);
          }
        }
        out = sk.toString().trim();
      }

      return out;
    }

    /**
     * Finds the locale's preferred hour character by generating a pattern for "jjmm" and keeping
     * only h, k, H or K from its skeleton. A null generator is rebuilt from the current locale.
     * Any failure, including a skeleton without an hour letter, yields 'H'.
     */
    private char hourCycleChar(DateTimePatternGenerator generator) {
      if (generator == null) {
        generator = DateTimePatternGenerator.getInstance(locale);
      }
      try {
        return generator.getSkeleton(generator.getBestPattern(
            "jjmm")).replaceAll("[^hkHK]", "").charAt(0);
      } catch (Exception e) {
        return 'H';
      }
    }

    @Override
    protected String formatValue(Object toFormatParam) {
      // Only java.util.Date values are accepted; any other type, including null, goes to
      // rangeError.
      if (! (toFormatParam instanceof Date)) rangeError("Provided date is not in valid range.");
      return formatter.format(toFormatParam);
    }

    public String getTimeZone() {
      return timeZone.getID();
    }

    /**
     * Undefined unless an hour was requested. An explicit hour12 or hourCycle wins; otherwise h or
     * K from the locale means a 12-hour clock.
     */
    public Object getHour12() {
      if (hour == null) return Undefined.instance;

      if (hour12 != null) return hour12;

      switch (hourCycleChar(null)) {
        case 'h':
        case 'K':
          return true;
        case 'k':
        case 'H':
          return false;
        default:
          return Undefined.instance;
      }
    }

    public Object getEra() {
      if (era == null) {
        return Undefined.instance;
      }
      return era;
    }

    public Object getYear() {
      if (year == null) {
        return Undefined.instance;
      }
      return year;
    }

    public Object getWeekday() {
      if (weekday == null) {
        return Undefined.instance;
      }
      return weekday;
    }

    public Object getMonth() {
      if (month == null) {
        return Undefined.instance;
      }
      return month;
    }

    public Object getDay() {
      if (day == null) {
        return Undefined.instance;
      }
      return day;
    }

    public Object getHour() {
      if (hour == null) {
        return Undefined.instance;
      }
      return hour;
    }

    public Object getMinute() {
      if (minute == null) {
        return Undefined.instance;
      }
      return minute;
    }

    public Object getSecond() {
      if (second == null) {
        return Undefined.instance;
      }
      return second;
    }

    public Object getTimeZoneName() {
      if (timeZoneName == null) {
        return Undefined.instance;
      }
      return timeZoneName;
    }

    /**
     * Same precedence as getHour12. An explicitly resolved cycle is returned as is; otherwise the
     * locale's preferred hour character is mapped to the cycle name.
     */
    public Object getHourCycle() {
      if (hour == null) return Undefined.instance;

      if (hourCycle != null) return hourCycle;

      switch (hourCycleChar(null)) {
        case 'h':
          return HOUR12_CYCLE;
        case 'K':
          return HOUR11_CYCLE;
        case 'k':
          return HOUR24_CYCLE;
        case 'H':
          return HOUR23_CYCLE;
        default:
          return Undefined.instance;
      }
    }

    /**
     * ICU names the Gregorian calendar "gregorian"; it is reported as the BCP 47 name "gregory",
     * and other calendar types pass through unchanged.
     */
    public String getCalendar() {
      String type = Calendar.getInstance(locale).getType();
      return "gregorian".equals(type) ? "gregory" : type;
    }

    public String getLocale() {
      return super.languageTag(locale);
    }

    public String getNumberingSystem() {
      return super.numberingSystem(locale);
    }

    protected DateFormat getFormatter() {
      return formatter;
    }

    protected ULocale getULocale() {
      return locale;
    }
  }


  /**
   * Builds the script constructor. The first argument is a single locale string, an array of
   * locales, or neither; the second is used only when it is a plain script object. Other argument
   * types are ignored, not rejected.
   */
  public static final Function getConstructorFunction(final Scriptable scope){
    final BaseFunction constructorFunction = new BaseFunction(scope, null){
      @Override
      public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        String localeParam = null;
        NativeArray localesParam = null;
        NativeObject optionsParam = null;

        if (args.length > 0 && args[0] instanceof CharSequence) {
          localeParam = args[0].toString();
        } else if (args.length > 0 && args[0] instanceof NativeArray) {
          localesParam = (NativeArray) args[0];
        }

        if (args.length > 1 && args[1] instanceof NativeObject) {
          optionsParam = (NativeObject) args[1];
        }

        if (localesParam != null) {
          // The new instance is wrapped through the context's WrapFactory so scripts see its
          // public methods as properties.
          return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new DateTimeFormat(localesParam, optionsParam, scope), null);
        } else {
          return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new DateTimeFormat(localeParam, optionsParam, scope), null);
        }
      }
    };
    // Attaches supportedLocalesOf to the constructor before its prototype is initialised in the
    // scope.
    defineSupportedLocalesOf(constructorFunction);
    return JsInitializer.initBaseFunctionProto(constructorFunction, scope);
  }
}
