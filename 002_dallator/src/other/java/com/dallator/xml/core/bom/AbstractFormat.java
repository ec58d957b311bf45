/*
 * Shared base for script-exposed formatting objects that turn script locale tags into ICU locales
 * and read script option objects. lookupLocale tries tags in order, first whole and then shortened
 * by truncateLocale, and resolveLocale falls back to en-US. defineSupportedLocalesOf installs a
 * supportedLocalesOf function backed by filterSupportedLocales. Bad options end in a
 * RuntimeException whose message starts with "RangeError: ".
 */
package com.dallator.xml.core.bom;

import com.ibm.icu.util.ULocale;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.bom.script.ConsoleLoggable;

import java.util.LinkedList;
import java.util.List;

public class AbstractFormat {

    protected static final String bestFitMatcher = "best fit";
    protected static final String lookupMatcher = "lookup";
    protected static final String defaultLocaleTag = "en-US";

    /**
     * Resolved options are fixed at construction, and resolvedOptions hands back this same
     * instance.
     */
    protected final AbstractOptionsContainer options;

    protected AbstractFormat(AbstractOptionsContainer options) {
        this.options = options;
    }

    protected AbstractOptionsContainer resolvedOptions() {
        return options;
    }

    /**
     * Returns null when locales is null. An unaccepted localeMatcher throws before any tag is
     * checked, and both accepted values filter the same way. Kept tags stay in input order as
     * their original strings.
     */
    protected static String[] filterSupportedLocales(NativeArray locales, NativeObject options) {
        if (locales != null) {
            List<String> list = new LinkedList<>();
            if (options != null) {
                OptionParser o = new OptionParser(options);
                String code = o.get("localeMatcher").valueAsString();
                // localeMatcher is optional
                if (code != null) {
                    switch (code) {
                        case bestFitMatcher:
                        case lookupMatcher:
                            break;
                        default:
                            throwInvalidOption("localeMatcher", lookupMatcher, bestFitMatcher);
                    }
                }
            }
            for (Object tag : locales.toArray()) {
                if (lookupLocale(tag) != null) {
                    list.add(tag.toString());
                }
            }
            return list.toArray(new String[] {});
        }
        return null;
    }

    /**
     * Never returns null: when no tag resolves, or none is given, the result is en-US.
     */
    protected static ULocale resolveLocale(Object... inputLocales) {
        ULocale l = lookupLocale(inputLocales);
        if (l == null) {
            l = ULocale.forLanguageTag(defaultLocaleTag);
        }
        return l;
    }

    /**
     * Returns the first tag that resolves to a locale with a language, either whole or after
     * truncation. A null entry is tried as en-US. Returns null for a null or empty array or when
     * nothing matches.
     */
    protected static ULocale lookupLocale(Object... locales) {
        if (locales != null && locales.length > 0) {
            for (Object localeTag : locales) {
                ULocale locale;
                if (localeTag == null) {
                    localeTag = defaultLocaleTag;
                }
                if ((locale = ULocale.forLanguageTag(localeTag.toString())) != null && hasLanguage(locale)) {
                    return locale;
                } else {
                    if ((locale = truncateLocale(localeTag.toString())) != null) {
                        return locale;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Repeatedly cuts off the last "-subtag" and returns the first shorter tag with a language. A
     * tag without "-" gives null. Candidates whose last subtag is one character are skipped, so
     * "ab-cd-x-ef" tries "ab-cd" and then "ab", but not "ab-cd-x".
     */
    protected static ULocale truncateLocale(String localeTag) {
        ULocale locale;
        if (localeTag.contains("-")) {
            while (localeTag.contains("-")) {
                localeTag = localeTag.substring(0, localeTag.lastIndexOf("-"));
                if (localeTag.lastIndexOf("-") < localeTag.length() - 2) {
                    if ((locale = ULocale.forLanguageTag(localeTag)) != null) {
                        if (hasLanguage(locale)) {
                            return locale;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A locale counts only when its three-letter ISO language code is non-empty.
     */
    protected static boolean hasLanguage(ULocale locale) {
        return StringUtil.isNotEmpty((CharSequence) locale.getISO3Language());
    }

    /**
     * Always throws, so no code after a call to it runs.
     */
    protected static void throwRangeError(String message) {
        message = "RangeError: " + message;
        throw new RuntimeException(message);
    }

    /**
     * Two choices give: x must be either "a" or "b". Three choices give: x must be either "a",
     * "b", or "c". The comma is dropped only before the second of exactly two.
     */
    protected static void throwInvalidOption(String forOption, String... options) {
        StringBuilder builder = new StringBuilder();
        builder.append(forOption);
        builder.append(" must be either ");
        for (int i = 0; i < options.length; i++) {
            if (i > 0 && (i != 1 || options.length != 2)) {
                builder.append(",");
            }
            if (i > 0) {
                builder.append(" ");
            }
            if (i == options.length - 1) {
                builder.append("or ");
            }
            builder.append("\"");
            builder.append(options[i]);
            builder.append("\"");
        }
        throwRangeError(builder.toString());
    }

    protected static void throwOutOfRange(String option) {
        throwRangeError(option + " is out of range");
    }

    /**
     * An argument of the wrong type counts as absent, so the call returns null unless the first
     * argument is an array.
     */
    protected static void defineSupportedLocalesOf(BaseFunction constructor) {
        constructor.put("supportedLocalesOf", constructor, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                NativeArray locales = null;
                NativeObject options = null;
                if (args.length > 0 && args[0] instanceof NativeArray) {
                    locales = (NativeArray) args[0];
                }
                if (args.length > 1 && args[1] instanceof NativeObject) {
                    options = (NativeObject) args[1];
                }
                return filterSupportedLocales(locales, options);
            }
        });
    }

    protected static boolean acceptAll(Object... options) {
        return true;
    }

    /**
     * get stores the named property's value and returns this parser so a typed accessor can be
     * chained. The next get replaces that stored value.
     */
    protected static class OptionParser {
        private final NativeObject options;
        private String name;
        private Object value;

        public OptionParser(NativeObject options) {
            this.options = options;
        }

        public OptionParser get(String name) {
            value = options.get(name, options);
            return this;
        }

        public String name() {
            return name;
        }

        /**
         * Each typed accessor returns null when the stored value has another type; here only a
         * Double counts as a number.
         */
        public Double valueAsNumber() {
            return value instanceof Double ? (double) (Double) value : null;
        }

        public String valueAsString() {
            return value instanceof String ? (String) value : null;
        }

        public Boolean valueAsBoolean() {
            return value instanceof Boolean ? (Boolean) value : null;
        }

        public NativeObject valueAsObject() {
            return value instanceof NativeObject ? (NativeObject) value : null;
        }

        public NativeArray valueAsArray() {
            return value instanceof NativeArray ? (NativeArray) value : null;
        }

        /**
         * Returns null unless the stored value is an object.
         */
        public OptionParser valueAsOptions() {
            return valueAsObject() != null ? new OptionParser(valueAsObject()) : null;
        }

        @Override
        public String toString() {
            return "" + value;
        }

    }

    @ConsoleLoggable
    public abstract static class AbstractOptionsContainer {

        private static final String latinNumbering = "latn";
        private static final String arabicNumbering = "arab";
        private static final String myanmarNumbering = "mymr";

        protected AbstractOptionsContainer(NativeObject options, Object... inputLocales) {
        }

        protected abstract String resolveOption(Object option);

        protected String localeTag(ULocale locale) {
            return locale.toLanguageTag();
        }

        /**
         * Uses the locale's "nu" extension when present. Otherwise language "ar" gives "arab",
         * "my" gives "mymr", and any other language gives "latn". For example, "ar-EG" gives
         * "arab", but "ar-EG-u-nu-latn" gives "latn".
         */
        protected String numberingSystem(ULocale locale) {
            String numbers = locale.getUnicodeLocaleType("nu");
            if (numbers == null) {
                switch (locale.getLanguage()) {
                    case "ar":
                        numbers = arabicNumbering;
                        break;
                    case "my":
                        numbers = myanmarNumbering;
                        break;
                    default:
                        numbers = latinNumbering;
                }
            }
            return numbers;
        }

    }

}
