package com.dallator.xml.core.view.counterstyle;

import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The actual implementation of the different counter styling algorithms with their parameters.
 */
public final class CounterStyle {
    private final String name;
    private final CounterSystem algorithmType;
    private final int startValue;
    private final String[] symbols;
    private final Map<Integer, String> additiveSymbolMap;
    private final int[] additiveValues;
    private final String[] additiveSymbols;
    private final IntRange[] ranges;
    private final NegativeSign negative;
    private final String prefix;
    private final String suffix;
    private final Padding pad;
    private final String fallback;

    /**
     * Create a new <em>CounterStyle</em> instance.
     */
    private CounterStyle(String name, CounterSystem algorithmType, int startValue, String[] symbols, Map<Integer,
                    String> additiveSymbolMap, IntRange[] ranges, NegativeSign negative, String prefix, String suffix, Padding pad,
                    String fallback) {
        // The name is required because the registry keys styles by it and getSymbolText compares
        // it.
        this.name = Objects.requireNonNull(name);
        this.algorithmType = Objects.requireNonNull(algorithmType);
        this.startValue = startValue;
        // A null symbols array means the system uses none. A non-null array must hold at least one
        // symbol, and every symbol must be non-empty.
        if (symbols != null) {
            if (symbols.length == 0) {
                throw new IllegalArgumentException("symbols may not be empty");
            }
            for (String symbol : symbols) {
                if (symbol == null || symbol.isEmpty()) {
                    throw new IllegalArgumentException("symbol may not be null nor empty");
                }
            }
            // The array is stored as passed, so a style derived through the extends factory shares
            // it with its base.
            this.symbols = symbols;
        } else {
            this.symbols = TextUtils.EMPTY_ARRAY;
        }
        if (additiveSymbolMap != null) {
            int symbolCount = additiveSymbolMap.size();
            if (symbolCount == 0) {
                throw new IllegalArgumentException("additive symbols may not be empty");
            }
            this.additiveSymbolMap = additiveSymbolMap;
            // Both arrays follow the map's iteration order, so index i in each refers to the same
            // entry. With the LinkedHashMap from the public factory, that is insertion order,
            // which the parser keeps strictly decreasing.
            additiveValues = new int[symbolCount];
            additiveSymbols = new String[symbolCount];
            int index = 0;
            for (Map.Entry<Integer, String> entry : additiveSymbolMap.entrySet()) {
                String symbol = entry.getValue();
                if (symbol == null || symbol.isEmpty()) {
                    throw new IllegalArgumentException("additive symbol may not be null nor empty");
                }
                additiveValues[index] = entry.getKey();
                additiveSymbols[index++] = symbol;
            }
        } else {
            // Empty placeholders stand for "no additive symbols" so the getters never see null.
            // The extends factory turns them back into null before calling this constructor.
            this.additiveSymbolMap = Collections.emptyMap();
            additiveValues = ClassNames.EMPTY_INT_ARRAY;
            additiveSymbols = TextUtils.EMPTY_ARRAY;
        }
        // These must already be filled in; the public factories substitute defaults or base values
        // for null.
        this.ranges = Objects.requireNonNull(ranges);
        this.negative = Objects.requireNonNull(negative);
        this.prefix = Objects.requireNonNull(prefix);
        this.suffix = Objects.requireNonNull(suffix);
        this.pad = Objects.requireNonNull(pad);
        this.fallback = fallback;
    }

    /**
     * Null arguments take defaults: the system's own range, the registry's negative sign, an empty
     * prefix, the suffix ". " and no padding. Only fallback may stay null. The LinkedHashMap type
     * keeps the additive order the parallel arrays depend on.
     */
    public static CounterStyle create(String name, CounterSystem algorithmType, int startValue, String[] symbols, LinkedHashMap<Integer,
                    String> additiveSymbolMap, IntRange[] ranges, NegativeSign negative, String prefix, String suffix, Padding pad, String fallback) {
        return new CounterStyle(
                name,
                algorithmType,
                startValue,
                symbols,
                additiveSymbolMap,
                ( ranges != null ? ranges : new IntRange[] { algorithmType.getSystem() } ),
                ( negative != null ? negative : CounterStyleRegistry.NEGATIVE_PREFIX ),
                ( prefix != null ? prefix : "" ),
                ( suffix != null ? suffix : ". " ),
                ( pad != null ? pad : CounterStyleRegistry.NO_PADDING ),
                fallback
        );
    }

    /**
     * Create a new derived (for extends) CounterStyle.
     *
     * @param name The name for the style.
     * @param base The base counter style being extended.
     * @param ranges The ranges. If {@code null} the base range will be taken.
     * @param negative The negative parameter. If {@code null} the base negative sign will be taken.
     * @param prefix The prefix parameter. If {@code null} the base prefix will be taken.
     * @param suffix The suffix parameter. If {@code null} the base suffix will be taken.
     * @param pad The padding. If {@code null} the base pad will be taken.
     * @param fallback The fallback style. If {@code null} the base fallback will be taken.
     * @return The new counter style.
     */
    public static CounterStyle create(String name, CounterStyle base, IntRange[] ranges, NegativeSign negative, String prefix, String suffix, Padding pad, String fallback) {
        // The system, start value, symbols and additive symbols always come from the base, and
        // only the descriptors can be overridden. Empty placeholders are passed back as null,
        // since the constructor rejects an empty array or map.
        return new CounterStyle(
                name,
                base.getAlgorithmType(),
                base.getStartValue(),
                (base.symbols.length == 0) ? null : base.symbols,
                (base.additiveSymbolMap.isEmpty() ? null : base.additiveSymbolMap),
                ( ranges != null ? ranges : base.ranges ),
                ( negative != null ? negative : base.getNegative() ),
                ( prefix != null ? prefix : base.getPrefix() ),
                ( suffix != null ? suffix : base.getSuffix() ),
                ( pad != null ? pad : base.pad ),
                ( fallback != null ? fallback : base.getFallback() )
        );
    }

    /**
     * Create a new CounterStyle from the given symbols.
     *
     * @param name The name for the style.
     * @param algorithmType The style's algorithm type. Note that styles created with this method do not support additive symbols.
     * @param symbols The style's symbols.
     * @param suffix The suffix parameter.
     * @return The new counter style.
     */
    public static CounterStyle create(String name, CounterSystem algorithmType, String[] symbols, String suffix) {
        // Start value is 1, and no additive symbols are given.
        return create(name, algorithmType, 1, symbols, null, null, null, null, suffix, null, null);
    }

    /**
     * Create a new CounterStyle with the given negative parameters.
     *
     * @param name The name for the style.
     * @param algorithmType The style's algorithm type. Note that styles created with this method do not support additive symbols.
     * @param negative The negative parameters.
     * @return The new counter style.
     */
    public static CounterStyle create(String name, CounterSystem algorithmType, NegativeSign negative) {
        // Start value is 1, with no symbols. The fallback is the registry's CJK decimal style.
        return create(name, algorithmType, 1, null, null, null, negative, null, "\u3001", null, CounterStyleRegistry.CJK_DECIMAL_STYLE);
    }

    /**
     * Create a new CounterStyle without symbols.
     *
     * @param name The name for the style.
     * @param algorithmType The style's algorithm type.
     * @return The new counter style.
     */
    public static CounterStyle create(String name, CounterSystem algorithmType) {
        // Uses the registry's empty affix as the negative sign and a single space as the suffix.
        return create(name, algorithmType, 1, null, null, null, CounterStyleRegistry.EMPTY_AFFIX, null, " ", null, null);
    }

    /**
     * Return the unique name of the style.
     *
     * @return The name of the style.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the algorithm type for the counter style.
     *
     * @return The algorithm type.
     */
    public CounterSystem getAlgorithmType() {
        return algorithmType;
    }

    /**
     * Return the initial value for the style.
     *
     * @return The start value.
     */
    public int getStartValue() {
        return startValue;
    }

    /**
     * The number of style symbols.
     *
     * @return The number of style symbols or zero.
     */
    public int getSymbolCount() {
        return symbols.length;
    }

    /**
     * Return the symbol corresponding to the given index.
     *
     * @param index The zero based index of the symbol.
     * @return The symbol or an empty String.
     */
    public String getSymbol(int index) {
        // An index outside the symbols yields "" instead of throwing.
        return ( index >= 0 && index < symbols.length ) ? symbols[index] : "";
    }

    /**
     * Return the symbol text corresponding to the given index.
     *
     * @param index The zero based index of the symbol.
     * @param opened <code>true</code> if the counter should be open, <code>false</code> if closed.
     * @return The symbol or an empty String.
     */
    public String getSymbolText(int index, boolean opened) {
        if (index >= 0 && index < symbols.length) {
            String symbol = symbols[index];
            // The marker is flipped only when the counter is closed and this style is the
            // registry's closed disclosure style. All other styles return the symbol unchanged.
            return ( opened || ! getName().equals(CounterStyleRegistry.DISCLOSURE_CLOSED_STYLE) ) ? symbol : CounterStyleRegistry.flipDisclosureMarker(symbol);
        }
        return "";
    }

    /**
     * Return the symbol corresponding to the given additive value.
     *
     * @param value The additive value to lookup a symbol for.
     * @return The symbol text or <code>null</code>.
     */
    public String getSymbolForAdditiveValue(int value) {
        // Only an exact weight matches; any other value gives null.
        return additiveSymbolMap.get(value);
    }

    /**
     * The additive count.
     *
     * @return The number of additive symbols or zero.
     */
    public int getAdditiveCount() {
        return additiveValues.length;
    }

    /**
     * Return the additive value for the given index.
     *
     * @param index The index.
     * @return The additive value for the given index or zero.
     */
    public int getAdditiveValue(int index) {
        // Zero is also a weight the parser accepts, so a result of 0 does not by itself show the
        // index was out of bounds.
        return ( index >= 0 && index < additiveValues.length ) ? additiveValues[index] : 0;
    }

    /**
     * Return the additive symbol for the given index.
     *
     * @param index The index.
     * @return The symbol for the given index or <code>null</code>.
     */
    public String getAdditiveSymbol(int index) {
        return ( index >= 0 && index < additiveSymbols.length ) ? additiveSymbols[index] : null;
    }

    /**
     * Return <code>true</code> if the given number is in-range according the range attribute.
     *
     * @param value The value to check.
     * @return <code>true</code> if the value is covered by the ranges attribute.
     */
    public boolean isInRange(int value) {
        // A single range is tested directly.
        if (ranges.length == 1) {
            return ranges[0].contains(value);
        }
        // The ranges are expected in ascending order of start, so the loop stops at the first
        // range that begins after the value. Example: with [1,5] and [10,20], the value 7 is past
        // the first range and before 10, giving false; 15 gives true.
        for (IntRange range : ranges) {
            if (value < range.getStart()) {
                return false;
            } else if (value <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The negative symbol parts.
     *
     * @return The negative symbol parts.
     */
    public NegativeSign getNegative() {
        return negative;
    }

    /**
     * The prefix parameter.
     *
     * @return The prefix parameter.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * The suffix parameter.
     *
     * @return The suffix parameter.
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * The Padding for the number.
     *
     * @return The padding for the number.
     */
    public Padding getPad() {
        return pad;
    }

    /**
     * The fallback style.
     *
     * @return The name of the fallback style or <code>null</code>.
     */
    public String getFallback() {
        return fallback;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[name=\"");
        builder.append(getName());
        builder.append("\", algorithmType=");
        builder.append(getAlgorithmType());
        builder.append(", prefix=\"");
        builder.append(getPrefix());
        builder.append("\", suffix=\"");
        builder.append(getSuffix());
        builder.append("\", fallback=");
        if (getFallback() != null) {
            builder.append("\"");
            builder.append(getFallback());
            builder.append("\"");
        } else {
            builder.append("null");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * An immutable class representing the negative symbols.
     */
    static final class NegativeSign {
        /**
         * The prefix for negative values.
         */
        public final String prefix;
        /**
         * The suffix for negative values.
         */
        public final String suffix;

        /**
         * Both parts must be non-null; empty strings mean no sign on that side.
         */
        public NegativeSign(String prefix, String suffix) {
            this.prefix = Objects.requireNonNull(prefix);
            this.suffix = Objects.requireNonNull(suffix);
        }
    }

    /**
     * An immutable class representing a numeric CSS padding value.
     */
    static final class Padding {
        /**
         * The minimum width of the string, to pad with.
         */
        public final int width;
        /**
         * The string to pad with.
         */
        public final String padString;

        /**
         * Width is not checked here; the registry parser only passes widths from 0 to 75.
         */
        public Padding(int width, String padString) {
            this.width = width;
            this.padString = Objects.requireNonNull(padString);
        }
    }

}
