/*
 * Exposes ECMAScript Intl-style formatting helpers to a Rhino-style script engine, using ICU
 * locales. Subclasses hold an options container built from script options. The static helpers
 * resolve language tags to ICU locales and report bad options by throwing a RuntimeException whose
 * message starts with "RangeError: ". defineSupportedLocalesOf attaches a script-callable
 * supportedLocalesOf to a constructor function. That function validates the localeMatcher option,
 * then keeps each requested tag for which findLocale yields a locale.
 */
package com.dallator.xml.core.bom;

import com.ibm.icu.text.NumberingSystem;
import com.ibm.icu.util.ULocale;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.script.ConsoleLoggable;

import java.util.LinkedList;
import java.util.List;

public class AbstractFormat {
    protected static final String bestFitOption = "best fit";
    protected static final String lookupOption = "lookup";
    protected static final String defaultLocaleTag = "en-US";

    protected final AbstractOptionsContainer options;

    protected AbstractFormat(AbstractOptionsContainer options) {
  this.options = options;
    }

    protected AbstractOptionsContainer resolvedOptions() {
  return options;
    }

    /**
     * Returns null when no locale array was passed; otherwise returns a possibly empty array of
     * the original tag strings, in input order. The options object is only checked for a valid
     * localeMatcher and does not change which tags are kept.
     */
    protected static String[] filterSupportedLocales(NativeArray rawLoc, NativeObject options) {
  if(rawLoc != null) {
      List<String> found = new LinkedList<String>();
      if(options != null) {
    String localeMatcher = new OptionParser(options).get("localeMatcher").valueAsString();
    if(localeMatcher != null) {
        // Only the exact strings "best fit" and "lookup" pass; anything else throws through
        // mustBeEither. A missing or non-string value is skipped.
        switch (localeMatcher) {
            case bestFitOption:
            case lookupOption:
                break;
            default:
              mustBeEither("localeMatcher", lookupOption, bestFitOption);
        }
    }
      }
      // Each entry is tested on its own, and the caller's string form is added rather than the ICU
      // canonical tag.
      for (Object locid : rawLoc.toArray()) {
    if(findLocale(locid) != null) {
        found.add(locid.toString());
    }
      }
      return found.toArray(new String[0]);
  }
  return null;
    }

    /**
     * Falls back to en-US when none of the given values yields a locale, so the result is never
     * null.
     */
    protected static ULocale defaultLocale(Object...rawLoc) {
  ULocale loc = findLocale(rawLoc);
  if(loc == null) {
      loc = ULocale.forLanguageTag(defaultLocaleTag);
  }
  return loc;
    }

    /**
     * Takes the first argument that passes the name test below. Trace for "en-US": the subtag is
     * "en", and the ISO-3 language "eng" is non-empty and differs from it, so that locale is
     * returned at once. Each argument goes through String.valueOf, so a null element is parsed as
     * the tag "null".
     */
    protected static ULocale findLocale(Object... rawLoc) {
  for(Object raw : rawLoc) {
      String localeTag = String.valueOf(raw);
      ULocale loc = ULocale.forLanguageTag(localeTag);
      {
    // compare against the bare language subtag only
    String tag = localeTag;
    if(tag.contains("-")) {
        tag = tag.substring(0,tag.indexOf("-"));
    }
    tag = tag.toLowerCase();
    // the locale is accepted as soon as one of its names differs from the given subtag
    if (isDifferentLanguage(loc.getISO3Language(), tag) ||
        isDifferentLanguage(loc.getLanguage(), tag) ||
        isDifferentLanguage(loc.getDisplayName(ULocale.US), tag) ||
        isDifferentLanguage(loc.getDisplayName(loc), tag)) {
        return loc;
    }
      }
  }
  return null;
    }

    /**
     * An empty name never counts as different, so locales whose names are blank cannot pass on
     * that name.
     */
    private static boolean isDifferentLanguage(String language, String tag) {
  return language.length() > 0 && !language.equals(tag);
    }

    protected static void rangeError(String error) {
  throw new RuntimeException("RangeError: " + error);
    }

    /**
     * Builds a quoted, comma-separated choice list and throws it. For two choices the comma is
     * left out: ("localeMatcher", "lookup", "best fit") gives: localeMatcher must be either
     * "lookup" or "best fit". For three choices a, b, c it gives "a", "b", or "c".
     */
    protected static void mustBeEither(String name, String... must) {
  StringBuilder sb = new StringBuilder();
  sb.append(name).append(" must be either ");
  for(int index = 0; index < must.length; index++) {
      if(index > 0 && (index != 1 || must.length != 2)) {
    sb.append(",");
      }
      if(index > 0) {
    sb.append(" ");
      }
      if(index == must.length - 1) {
    sb.append("or ");
      }
      sb.append("\"").append(must[index]).append("\"");
  }
  rangeError(sb.toString());
    }

    protected static void outOfRange(String name) {
  rangeError(name + " is out of range");
    }

    /**
     * The installed function ignores arguments of the wrong type: a non-array first argument
     * yields null, and a non-object second argument means no option checks. The result is a Java
     * String array, not a script array.
     */
    protected static void defineSupportedLocalesOf(BaseFunction impl) {
  impl.put("supportedLocalesOf", impl, new BaseFunction() {
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        NativeArray rawLoc = null;
        NativeObject options = null;
        if(args.length > 0 && args[0] instanceof NativeArray) {
      rawLoc = (NativeArray) args[0];
        }
        if(args.length > 1 && args[1] instanceof NativeObject) {
      options = (NativeObject) args[1];
        }
        return filterSupportedLocales(rawLoc, options);
    }
  });
    }

    protected static boolean alwaysSupported(Object... optional) {
  return true;
    }

    /**
     * Works as a cursor over one script object: get() loads a property into value and returns
     * this, so calls chain, as in get("x").valueAsString(). Each valueAs method returns null when
     * the loaded value has a different Java type.
     */
    protected static class OptionParser {
  private Object value;
  private String name;
  private final NativeObject object;

  public OptionParser(NativeObject object) {
      this.object = object;
  }

  public OptionParser get(String key) {
      value = object.get(key, object);
      return this;
  }

  public String name() {
      return name;
  }

  public Double valueAsNumber() {
      if(value instanceof Double) {
    return (Double) value;
      }
      return null;
  }

  public String valueAsString() {
      if(value instanceof String) {
    return (String) value;
      }
      return null;
  }

  public Boolean valueAsBoolean() {
      if(value instanceof Boolean) {
    return (Boolean) value;
      }
      return null;
  }

  public NativeObject valueAsObject() {
      if(value instanceof NativeObject) {
    return (NativeObject) value;
      }
      return null;
  }

  public NativeArray valueAsArray() {
      if(value instanceof NativeArray) {
    return (NativeArray) value;
      }
      return null;
  }

  /**
   * Wraps a nested options object in a new parser, so nested option groups can be read in the same
   * chained style.
   */
  public OptionParser valueAsOptions() {
      if(valueAsObject() != null) {
    return new OptionParser(valueAsObject());
      }
      return null;
  }

  @Override
  public String toString() {
      // Returns "null" when no value was loaded or the property held null.
      return "" + value;
  }
    }

    @ConsoleLoggable
    public static abstract class AbstractOptionsContainer {
  protected abstract String formatValue(Object formattable);

  protected AbstractOptionsContainer(NativeObject options, Object... optional) {
  }

  protected String languageTag(ULocale locale) {
      return locale.toLanguageTag();
  }

  /**
   * An explicit "nu" Unicode extension wins. For example, a tag such as "ar-u-nu-latn" yields
   * "latn". Otherwise ICU's default numbering system for the locale is used.
   */
  protected String numberingSystem(ULocale locale) {
      String fromTag = locale.getUnicodeLocaleType("nu");
      if (fromTag != null) {
    return fromTag;
      }
      return com.ibm.icu.text.NumberingSystem.getInstance(locale).getName();
  }

    }
}
