/*
 * Implements a script NumberFormat in the style of the Intl API: the constructor function turns a
 * locale string or array, plus an options object, into a NumberFormat wrapped for scripts.
 * OptionsContainer parses and range-checks the options once, picks an ICU locale, and builds a
 * single ICU formatter, filling unset digit and grouping settings from lazily defaulted getters.
 * format passes each number to formatValue, which applies significant-digit limits by adjusting
 * that same formatter just before formatting. resolvedOptions returns the container itself, so its
 * getters also serve as the resolved option values seen by scripts.
 */
package com.dallator.xml.core.bom;

import static com.ibm.icu.text.NumberFormat.CURRENCYSTYLE;
import static com.ibm.icu.text.NumberFormat.ISOCURRENCYSTYLE;
import static com.ibm.icu.text.NumberFormat.NUMBERSTYLE;
import static com.ibm.icu.text.NumberFormat.PERCENTSTYLE;
import static com.ibm.icu.text.NumberFormat.PLURALCURRENCYSTYLE;
import static com.ibm.icu.text.NumberFormat.SCIENTIFICSTYLE;
import static com.ibm.icu.text.NumberFormat.STANDARDCURRENCYSTYLE;

import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.bom.script.JsInitializer;

import java.util.Arrays;

/**
 * JavaScript NumberFormat object.
 */
@SuppressWarnings("unused")
public class NumberFormat extends AbstractFormat {

    /**
     * Array locales are copied into an Object array for the varargs constructor.
     */
    private NumberFormat(NativeArray locales, NativeObject options) {
        this(options, locales.toArray());
    }

    @SuppressWarnings("UnusedDeclaration")
    private NumberFormat(String locale, NativeObject options) {
        // A single locale string, possibly null, becomes a one-element locale array.
        this(options, locale);
    }

    private NumberFormat(NativeObject options, Object... locales) {
        super(new OptionsContainer(options, locales));
    }

    /**
     * The double is boxed to a Double, the only type formatValue accepts.
     */
    public String format(double number) {
        return options.formatValue(number);
    }

    @Override
    public OptionsContainer resolvedOptions() {
        // The cast holds because every constructor path passes an OptionsContainer to the super
        // constructor.
        return (OptionsContainer) options;
    }

    @ConsoleLoggable
    public static class OptionsContainer extends AbstractOptionsContainer {

        // Style types.
        private static final String STYLE_DECIMAL = "decimal";
        private static final String STYLE_PERCENT = "percent";
        private static final String STYLE_CURRENCY = "currency";
        private static final String STYLE_SCIENTIFIC = "-ro-scientific";
        private static final String STYLE_SPELLED_OUT = "-ro-spelled-out";

        // Display types
        private static final String DISPLAY_NAME = "name";
        private static final String DISPLAY_CODE = "code";
        private static final String DISPLAY_SYMBOL = "symbol";

        // Internal
        private String style = null;
        /**
         * Null in these fields means the option was not given; the getters below substitute a
         * default on first read and store it.
         */
        private Integer minimumIntegerDigits = null;
        private Integer minimumFractionDigits = null;
        private Integer maximumFractionDigits = null;
        private Integer minimumSignificantDigits = null;
        private Integer maximumSignificantDigits = null;
        private Boolean useGrouping = null;
        private String currencyDisplay = null;
        private Currency currency = null;
        private String currencyCode = null;
        private ULocale locale = null;
        private boolean spelledOut = false;
        /**
         * Built once in the constructor and reused for every format call; formatValue changes its
         * digit settings as it goes.
         */
        private final com.ibm.icu.text.NumberFormat formatter;

        @SuppressWarnings("ConstantConditions")
        protected OptionsContainer(NativeObject options, Object ... locales) {
            super(options, locales);
            // The defaulted array drives locale selection and the final support check; the super
            // constructor has already received the original argument.
            if (locales == null || locales.length == 0) locales = new String[] {"en-US"};
            // Plain number style unless the style option selects another one.
            int formatStyle = NUMBERSTYLE;

            if (options != null) {
                // Each get call yields the parser for the next named option and is reassigned into
                // optionParser, so options are read in a fixed order: style, currency,
                // currencyDisplay, the digit limits, useGrouping, localeMatcher.
                OptionParser optionParser = new OptionParser(options).get("style");
                if (optionParser.valueAsString() != null) {
                    style = optionParser.valueAsString();
                    switch(optionParser.valueAsString()) {
                        case STYLE_PERCENT: formatStyle = PERCENTSTYLE; break;
                        case STYLE_CURRENCY: {
                            formatStyle = CURRENCYSTYLE;
                            OptionParser currencyParser = optionParser.get("currency");
                            if (currencyParser.valueAsString() != null) {
                                // Currency is read only when the style is currency; with any other
                                // style it stays null, and getCurrency and getCurrencyDisplay then
                                // report undefined.
                                currency = Currency.getInstance(currencyParser.valueAsString());
                                if (currency == null) AbstractFormat.rangeError("currency is not a well-formed currency code");
                            }
                            optionParser = currencyParser.get("currencyDisplay");
                            if (optionParser.valueAsString() != null) {
                                currencyDisplay = optionParser.valueAsString();
                                switch(optionParser.valueAsString()) {
                                    // currencyDisplay replaces the plain currency style: code
                                    // selects the ISO code form, name the plural long-name form,
                                    // and symbol the standard symbol form.
                                    case DISPLAY_CODE: formatStyle = ISOCURRENCYSTYLE; break;
                                    case DISPLAY_NAME: formatStyle = PLURALCURRENCYSTYLE; break;
                                    case DISPLAY_SYMBOL: formatStyle = STANDARDCURRENCYSTYLE; break;
                                    default: AbstractFormat.mustBeEither(optionParser.name(), new String[] {DISPLAY_CODE, DISPLAY_SYMBOL, DISPLAY_NAME});
                                }
                            }
                            break;
                        }
                        case STYLE_SCIENTIFIC: formatStyle = SCIENTIFICSTYLE; break;
                        case STYLE_DECIMAL: break;
                        // Spelled-out style leaves formatStyle unchanged and instead switches to a
                        // rule-based spellout formatter below.
                        case STYLE_SPELLED_OUT: spelledOut = true; break;
                        // Any other style string is passed to mustBeEither along with the list of
                        // accepted values.
                        default: AbstractFormat.mustBeEither(optionParser.name(), new String[] {STYLE_DECIMAL, STYLE_PERCENT, STYLE_CURRENCY, STYLE_SCIENTIFIC, STYLE_SPELLED_OUT});
                    }
                }
                // check minimumSignificantDigits
                optionParser = optionParser.get("minimumSignificantDigits");
                if (optionParser.valueAsNumber() != null) {
                    // Significant-digit limits accept 1 to 21; anything outside that range goes to
                    // outOfRange.
                    if (optionParser.valueAsNumber() >= 1 && optionParser.valueAsNumber() <= 21) {
                        this.minimumSignificantDigits = optionParser.valueAsNumber().intValue();
                    } else AbstractFormat.outOfRange(optionParser.name());
                }
                // check maximumSignificantDigits
                optionParser = optionParser.get("maximumSignificantDigits");
                if (optionParser.valueAsNumber() != null) {
                    if (optionParser.valueAsNumber() >= 1 && optionParser.valueAsNumber() <= 21) {
                        this.maximumSignificantDigits = optionParser.valueAsNumber().intValue();
                    } else AbstractFormat.outOfRange(optionParser.name());
                }
                // check minimumIntegerDigits
                optionParser = optionParser.get("minimumIntegerDigits");
                if (optionParser.valueAsNumber() != null) {
                    if (optionParser.valueAsNumber() >= 1 && optionParser.valueAsNumber() <= 21) {
                        // Integer and fraction digit options are still range-checked but are not
                        // stored once either significant-digit option is set, since formatValue
                        // then derives those settings from the significant digits.
                        if (this.minimumSignificantDigits == null && this.maximumSignificantDigits == null)
                            this.minimumIntegerDigits = optionParser.valueAsNumber().intValue();
                    } else AbstractFormat.outOfRange(optionParser.name());
                }
                // check minimumFractionDigits
                optionParser = optionParser.get("minimumFractionDigits");
                if (optionParser.valueAsNumber() != null) {
                    // Fraction digits accept 0 to 20.
                    if (optionParser.valueAsNumber() >= 0 && optionParser.valueAsNumber() <= 20) {
                        if (this.minimumSignificantDigits == null && this.maximumSignificantDigits == null)
                            this.minimumFractionDigits = optionParser.valueAsNumber().intValue();
                    } else AbstractFormat.outOfRange(optionParser.name());
                }
                // check maximumFractionDigits
                optionParser = optionParser.get("maximumFractionDigits");
                if (optionParser.valueAsNumber() != null) {
                    if (optionParser.valueAsNumber() >= 0 && optionParser.valueAsNumber() <= 20) {
                        if (this.minimumSignificantDigits == null && this.maximumSignificantDigits == null)
                            this.maximumFractionDigits = optionParser.valueAsNumber().intValue();
                    } else AbstractFormat.outOfRange(optionParser.name());
                }
                optionParser = optionParser.get("useGrouping");
                if (optionParser.valueAsBoolean() != null) {
                    this.useGrouping = optionParser.valueAsBoolean();
                }
                optionParser = optionParser.get("localeMatcher");
                if (optionParser.valueAsString() != null) {
                    // Both matcher values lead to the same defaultLocale choice; an unknown value
                    // is passed to mustBeEither.
                    switch (optionParser.valueAsString()) {
                        case "lookup": // fallthrough
                        case "best fit": {
                            locale = AbstractFormat.defaultLocale(locales);
                            break;
                        }
                        default: AbstractFormat.mustBeEither(optionParser.name(), new String[] {"lookup", "best fit"});
                    }
                }

                // Without a localeMatcher option the locale is still chosen the same way.
                if (locale == null) locale = AbstractFormat.defaultLocale(locales);

                // The spellout formatter ignores the computed style, so currency or percent
                // settings do not shape its output.
                if (spelledOut) formatter = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
                else formatter = com.ibm.icu.text.NumberFormat.getInstance(locale, formatStyle);

                // Each getter fills its default on first use, so unset options resolve here:
                // decimal gets 0 to 3 fraction digits, percent 0 to 0, and currency its currency's
                // default, such as 2 to 2 for USD, or 2 to 2 when no currency code was given.
                formatter.setMinimumIntegerDigits(getMinimumIntegerDigits());
                formatter.setMinimumFractionDigits(getMinimumFractionDigits());
                formatter.setMaximumFractionDigits(getMaximumFractionDigits());
                if (currency != null) formatter.setCurrency(currency);
                if (useGrouping != null) formatter.setGroupingUsed(useGrouping);
            } else {
                // With no options object the formatter keeps ICU's own defaults for the locale;
                // the lazily defaulted getters are not applied to it.
                locale = AbstractFormat.defaultLocale(locales);
                formatter = com.ibm.icu.text.NumberFormat.getInstance(locale, formatStyle);
            }
            // Runs last, after the formatter exists, and passes the whole locales array, printed
            // by Arrays.toString, to rangeError.
            if (! AbstractFormat.alwaysSupported(locales)) AbstractFormat.rangeError("invalid language tag: " + Arrays.toString(locales));
        }

        public String getLocale() {
            return super.languageTag(locale);
        }

        public String getNumberingSystem() {
            return super.numberingSystem(locale);
        }

        @SuppressWarnings("ConstantConditions")
        public String getStyle() {
            // An unset style reads as decimal, and the digit getters below switch on this value.
            if (style == null) style = STYLE_DECIMAL;
            return style;
        }

        @SuppressWarnings("ConstantConditions")
        public int getMinimumIntegerDigits() {
            if (minimumIntegerDigits == null) minimumIntegerDigits = 1;
            return minimumIntegerDigits;
        }

        @SuppressWarnings("ConstantConditions")
        public int getMinimumFractionDigits() {
            // Defaults: currency style takes the currency's default fraction digits, or 2 when no
            // currency was given; every other style takes 0.
            if (minimumFractionDigits == null) {
                switch (getStyle()) {
                    case STYLE_CURRENCY: {
                        if (currency != null) minimumFractionDigits = currency.getDefaultFractionDigits();
                        else minimumFractionDigits = 2; break;
                    }
                    default: minimumFractionDigits = 0;
                }
            }
            return minimumFractionDigits;
        }

        @SuppressWarnings("ConstantConditions")
        public int getMaximumFractionDigits() {
            // The default is never below the minimum: percent keeps the minimum (0 by default),
            // currency takes the larger of the minimum and the currency's default, and any other
            // style the larger of the minimum and 3, so decimal with minimumFractionDigits 5 gets
            // 5.
            if (maximumFractionDigits == null) {
                switch (getStyle()) {
                    case STYLE_PERCENT: maximumFractionDigits = Math.max(getMinimumFractionDigits(), 0); break;
                    case STYLE_CURRENCY: {
                        if (currency != null) maximumFractionDigits = Math.max(getMinimumFractionDigits(), currency.getDefaultFractionDigits());
                        else maximumFractionDigits = getMinimumFractionDigits(); break;
                    }
                    default: maximumFractionDigits = Math.max(getMinimumFractionDigits(), 3);
                }
            }
            return maximumFractionDigits;
        }

        @SuppressWarnings("ConstantConditions")
        public Boolean getUseGrouping() {
            if (useGrouping == null) useGrouping = true;
            return useGrouping;
        }

        public Object getMinimumSignificantDigits() {
            // An unset significant-digit limit is reported to scripts as undefined rather than as
            // a number.
            if (minimumSignificantDigits == null) return Undefined.instance;
            return minimumSignificantDigits;
        }

        public Object getMaximumSignificantDigits() {
            if (maximumSignificantDigits == null) return Undefined.instance;
            return maximumSignificantDigits;
        }

        public Object getCurrencyDisplay() {
            // Without a currency the display option reads undefined even if one was parsed; with a
            // currency it defaults to symbol.
            if (currency == null) return Undefined.instance;
            if (currencyDisplay == null) currencyDisplay = DISPLAY_SYMBOL;
            return currencyDisplay;
        }

        @SuppressWarnings("ConstantConditions")
        public Object getCurrency() {
            if (currency == null) return Undefined.instance;
            if (currencyCode == null) currencyCode = currency.getCurrencyCode();
            return currencyCode;
        }

        @SuppressWarnings("WrapperTypeMayBePrimitive")
        @Override
        protected String formatValue(Object number) {
            // Anything other than a Double is passed to rangeError; format always supplies a
            // Double.
            if (! (number instanceof Double)) AbstractFormat.rangeError("Provided number is not in valid range.");
            double value = (Double) number;
            // With significant digits set, roundingDigits counts the integer digits of the value
            // (1 for zero, and below 1 for magnitudes under 0.1); 1234.5 gives floor(3.09)+1 = 4,
            // and 0.05 gives floor(-1.30)+1 = -1.
            if (minimumSignificantDigits != null || maximumSignificantDigits != null) {
                // number of integer digits of the value
                int roundingDigits = value == 0 ? 1 : (int) (Math.floor(Math.log10(Math.abs(value))) + 1);

                // The minimum is split into integer and fraction minimums: 5 with 1234.5 gives 4
                // integer digits and 1 fraction digit.
                if (minimumSignificantDigits != null) {
                    int minIntegerDigits = Math.min(roundingDigits, minimumSignificantDigits);
                    int minFractionDigits = Math.max(0, minimumSignificantDigits - roundingDigits);
                    formatter.setMinimumIntegerDigits(minIntegerDigits);
                    formatter.setMinimumFractionDigits(minFractionDigits);
                }
                if (maximumSignificantDigits != null) {
                    // When fewer significant digits are allowed than there are integer digits, the
                    // value is rounded to a power of ten and fractions are dropped: 1234.5 with 2
                    // gives factor 100 and round(12.345)·100 = 1200. Otherwise the remaining
                    // digits go to the fraction: 0.05 with 2 allows 2−(−1) = 3 fraction digits.
                    if (maximumSignificantDigits < roundingDigits) {
                        double factor = Math.pow(10, Math.max(1, roundingDigits - maximumSignificantDigits));
                        value = Math.round(value / factor) * factor;
                        formatter.setMaximumFractionDigits(0);
                    } else {
                        int maxFractionDigits = maximumSignificantDigits - roundingDigits;
                        formatter.setMaximumFractionDigits(maxFractionDigits);
                    }
                }
            }

            // The setters above change the shared formatter, so digit settings made in one call
            // stay on it for later calls.
            return formatter.format(value);
        }
    }

    /**
     * The script-facing constructor reads args[0] as a locale string or array, treating anything
     * else as no locale, and uses args[1] only when it is a plain object. The resulting
     * NumberFormat is wrapped through the context's WrapFactory in the calling scope.
     */
    public static final Function getConstructorFunction(Scriptable parentScope) {
        BaseFunction baseFunction = new BaseFunction(parentScope, null) {
            @Override
            public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
                String locale = null;
                NativeArray localeArray = null;
                NativeObject options = null;
                if (args.length > 0 && (args[0] instanceof String)) locale = (String) args[0];
                else if (args.length > 0 && (args[0] instanceof NativeArray)) localeArray = (NativeArray) args[0];
                if (args.length > 1 && args[1] instanceof NativeObject) options = (NativeObject) args[1];

                if (localeArray != null) {
                    return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new NumberFormat(localeArray, options), null);
                } else {
                    return (Scriptable) cx.getWrapFactory().wrap(cx, scope, new NumberFormat(locale, options), null);
                }
            }
        };

        defineSupportedLocalesOf(baseFunction);

        return JsInitializer.initBaseFunctionProto(baseFunction, parentScope);
    }
}
