package com.dallator.xml.core.view.counterstyle;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.dom.CssValueExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A registry of counter styles defined by <code>@counter-style</code> rules.
 */
final class CounterStyleRegistry2 implements Function<String, CounterStyle> {
    /**
     * The registry's style map.
     */
    private final Map<String, CounterStyle> styles;

    /**
     * Create a new instance of this class.
     */
    CounterStyleRegistry2() {
        // Insertion order is kept. Registering an existing name replaces the style but keeps its
        // position.
        styles = new LinkedHashMap<>();
    }

    /**
     * Returns {@code true} if this map contains no style definitions.
     *
     * @return {@code true} if this map contains no style definitions
     */
    public boolean isEmpty() {
        return styles.isEmpty();
    }

    /**
     * Returns the number of style definitions.
     *
     * @return the number of style definitions
     */
    public int size() {
        return styles.size();
    }

    /**
     * Get a registered counter style.
     *
     * @param name The name of the style.
     * @return A CounterStyle instance or {@code null}.
     */
    public CounterStyle get(String name) {
        return styles.get(name);
    }

    /**
     * Get a registered counter style for the given name.
     *
     * @param name The name of the style.
     * @return A CounterStyle instance or {@code null}.
     */
    @Override
    public CounterStyle apply(String name) {
        return get(name);
    }

    /**
     * Return the names that are present in only one of this registry and the given set.
     *
     * @param names The other names.
     * @return The non matching names or {@code null}.
     */
    public LinkedHashSet<String> getMismatchedNames(Set<String> names) {
        // This is the symmetric difference of the two name sets. Null rather than an empty set
        // means both hold the same names.
        LinkedHashSet<String> mismatched = null;
        for (String name : names) {
            if (! styles.containsKey(name)) {
                if (mismatched == null) {
                    mismatched = new LinkedHashSet<>();
                }
                mismatched.add(name);
            }
        }
        for (String name : styles.keySet()) {
            if (! names.contains(name)) {
                if (mismatched == null) {
                    mismatched = new LinkedHashSet<>();
                }
                mismatched.add(name);
            }
        }
        return mismatched;
    }

    /**
     * Add the given CounterStyle to the registry.
     *
     * @param style The CounterStyle to add the registry
     */
    public void register(CounterStyle style) {
        // A later style with the same name replaces the earlier one.
        styles.put(style.getName(), style);
    }

    /**
     * Load and register style definitions from the given collection. Implementation note: Each new style is checked for valid attribute settings before it is added to the registry.
     *
     * @param styleRules The collection of CounterStyleRule instances.
     * @param delegateSupplier A function that returns a registered style for a given name, the delegate registry to use whenever the custom registry does not contain the requested counter style.
     */
    public void load(Collection<CounterStyleRule> styleRules, Function<String, CounterStyle> delegateSupplier) {
        // check that we have something to add
        if (styleRules == null || styleRules.isEmpty()) {
            return;
        }

        // first scan for valid rules
        ArrayList<PendingStyle> pendingRules = new ArrayList<>();
        Set<String> pendingStyleNames = new LinkedHashSet<>();
        // Rules without extends are registered at once, so every extends rule below can find them
        // whatever the rule order.
        for (CounterStyleRule rule : styleRules) {
            PendingStyle pending = toPendingStyle(rule);
            if (pending != null) {
                if (pending.extendsName == null) {
                    register(buildStyle(pending));
                } else {
                    pendingRules.add(pending);
                    // The names of extends rules are recorded so that a parent that is itself
                    // still pending is not taken for an unknown style.
                    pendingStyleNames.add(pending.name);
                }
            }
        }

        ArrayList<CounterStyle> modifiedStyles = new ArrayList<>();
        Map<String, ArrayList<PendingStyle>> orphanRules = new LinkedHashMap<>();
        for (PendingStyle pending : pendingRules) {
            // This registry is searched before the delegate. A pending parent listed earlier has
            // already been registered by this loop and is found here.
            CounterStyle parent = lookupStyle(pending.extendsName, delegateSupplier);
            // An unknown parent name, one neither registered nor pending, makes the style extend
            // digits.
            if (parent == null && ! pendingStyleNames.contains(pending.extendsName)) {
                parent = CounterStyles.digits;
            }
            if (parent != null) {
                CounterStyle style = buildExtendedStyle(pending, parent);
                register(style);
                modifiedStyles.add(style);
            } else {
                // The parent is a pending style not yet built, so the rule waits under the
                // parent's name.
                addPending(pending, orphanRules);
            }
        }

        // resolve styles that extend the styles registered in the previous pass
        while (! modifiedStyles.isEmpty() && ! orphanRules.isEmpty()) {
            ArrayList<CounterStyle> nextResolvedStyles = new ArrayList<>();
            for (CounterStyle parent : modifiedStyles) {
                // Removing the group ensures each waiting child is built only once.
                ArrayList<PendingStyle> children = orphanRules.remove(parent.getName());
                if (children != null) {
                    for (PendingStyle child : children) {
                        CounterStyle style = buildExtendedStyle(child, parent);
                        if (style != null) {
                            register(style);
                            nextResolvedStyles.add(style);
                        }
                    }
                }
            }
            modifiedStyles = nextResolvedStyles;
        }

        // create fallback styles for orphans and circular dependencies
        if (! orphanRules.isEmpty()) {
            // What remains are cycles and chains hanging off them. Each of these is built on
            // digits directly, not on its named parent, even if that parent is registered in this
            // same pass.
            for (ArrayList<PendingStyle> children : orphanRules.values()) {
                for (PendingStyle child : children) {
                    CounterStyle style = buildExtendedStyle(child, CounterStyles.digits);
                    if (style != null) {
                        register(style);
                    }
                }
            }
        }
    }

    /**
     * Find the properties for a new counter style.
     *
     * @param styleRule The CSS counter style rule.
     * @return The style or {@code null}.
     */
    private PendingStyle toPendingStyle(CounterStyleRule styleRule) {
        // check for invalid names
        String name = styleRule.getName();
        // Rules with names not accepted as ordinary style names are dropped.
        if (! CounterStyleRegistry.isOrdinaryStyle(name)) {
            return null;
        }

        // find the system property first because the value determines all subsequent optional properties
        CSSStyleDeclarationImpl style = styleRule.getStyle();
        CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.SYSTEM);
        if (valueList != null) {
            int count = valueList.getItemCount();
            if (count == 1) {
                // only the system keyword
                CSSValueImpl item = valueList.getItemAt(0);
                // A missing identifier maps to the symbolic system.
                CounterSystem algorithmType = toAlgorithmType(item != null ? item.getIdentValue() : null);

                // A system the parser refuses drops the whole rule; it does not fall back to
                // symbolic.
                return ( algorithmType == null ? null : buildSymbolStyle(algorithmType, style, name, styleRule) );

            } else if (count == 2) {
                // a system keyword with a parameter ('fixed' or 'extends')
                CSSValueImpl item = valueList.getItemAt(0);
                CssKeyword type = item != null ? item.getIdentValue() : null;
                if (type != null) {
                    if (type == CssKeyword.FIXED) {
                        item = valueList.getItemAt(1);
                        if (item != null && item.isInteger()) {
                            int startValue = item.getIntegerValue(1);
                            // -Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so the start
                            // value is clamped one step higher.
                            if (startValue == Integer.MIN_VALUE) {
                                // prevents negative wrap around
                                startValue = -Integer.MAX_VALUE;
                            }
                            return buildFixedStyle(startValue, style, name, styleRule);
                        }
                    } else if (type == CssKeyword.EXTENDS) {
                        item = valueList.getItemAt(1);
                        if (item != null && item.isIdent()) {
                            String extendsName = item.getStringValue();
                            if (extendsName != null) {
                                return buildExtendsStyle(extendsName, style, name, styleRule);
                            }
                        }
                    }
                }
            }
        }

        // fall back to symbolic
        return buildSymbolStyle(CounterSystem.SYMBOLIC, style, name, styleRule);
    }

    /**
     * Keywords not listed here, including null, map to the symbolic system. Only the spelled-out
     * keywords return null.
     */
    private CounterSystem toAlgorithmType(CssKeyword keyword) {
        if (keyword != null) {
            switch (keyword) {
                case CYCLIC:
                    return CounterSystem.CYCLIC;
                case NUMERIC:
                    return CounterSystem.NUMERIC;
                case ALPHABETIC:
                    return CounterSystem.ALPHABETIC;
                case SYMBOLIC:
                    return CounterSystem.SYMBOLIC;
                case ADDITIVE:
                    return CounterSystem.ADDITIVE;
                case FIXED:
                    return CounterSystem.FIXED;
                case RO_SPELLED_OUT_DE:
                case RO_SPELLED_OUT_EN:
                case RO_SPELLED_OUT_EN_ORDINAL:
                case RO_SPELLED_OUT_FR:
                    // not supported here
                    return null;
                default:
                    break;
            }
        }
        return CounterSystem.SYMBOLIC;
    }

    private PendingStyle buildSymbolStyle(CounterSystem algorithmType, CSSStyleDeclarationImpl style, String name, CounterStyleRule styleRule) {
        String[] symbols = null;
        // When the registry does not accept zero symbols for this system, the symbols descriptor
        // is required and must parse.
        if (! CounterStyleRegistry.isCountValid(algorithmType, 0)) {
            CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.SYMBOLS);
            if (valueList != null) {
                symbols = CounterStyleRegistry.parseStrings(valueList, 0, algorithmType, true);
                if (symbols == null) {
                    // invalid
                    return null;
                }
            } else {
                // required
                return null;
            }
        }
        LinkedHashMap<Integer, String> additiveSymbols = null;
        // Likewise, when the registry rejects 0 for this system, additive-symbols is required and
        // must parse.
        if (! CounterStyleRegistry.isValueValid(algorithmType, 0)) {
            CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.ADDITIVE_SYMBOLS);
            if (valueList != null) {
                additiveSymbols = parseAdditiveSymbols(valueList, algorithmType);
                if (additiveSymbols == null) {
                    // invalid
                    return null;
                }
            } else {
                // required
                return null;
            }
        }
        // Systems other than fixed always start at 1.
        return new PendingStyle(name, algorithmType, null, 1, symbols, additiveSymbols, styleRule);
    }

    private PendingStyle buildFixedStyle(int startValue, CSSStyleDeclarationImpl style, String name, CounterStyleRule styleRule) {
        CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.SYMBOLS);
        if (valueList != null) {
            String[] symbols = CounterStyleRegistry.parseStrings(valueList, 0, CounterSystem.FIXED, true);
            if (symbols == null) {
                // invalid
                return null;
            }
            return new PendingStyle(name, CounterSystem.FIXED, null, startValue, symbols, null, styleRule);
        }
        // required
        return null;
    }

    private PendingStyle buildExtendsStyle(String extendsName, CSSStyleDeclarationImpl style, String name, CounterStyleRule styleRule) {
        if (! CounterStyleRegistry.isValidStyle(extendsName)) {
            return null;
        }

        // The presence of either descriptor drops the whole rule.
        if (style.getPropertyCSSValueSimple(CssProperty.SYMBOLS) != null || style.getPropertyCSSValueSimple(CssProperty.ADDITIVE_SYMBOLS) != null) {
            // symbols and additive-symbols are not allowed here
            return null;
        }

        // The system is left null; it is taken from the parent when the style is built.
        return new PendingStyle(name, null, extendsName, 1, null, null, styleRule);
    }

    private CounterStyle lookupStyle(String extendsName, Function<String, CounterStyle> delegateSupplier) {
        CounterStyle style = styles.get(extendsName);
        if (style != null) {
            return style;
        }
        return (delegateSupplier != null) ? delegateSupplier.apply(extendsName) : null;
    }

    /**
     * Groups waiting rules by parent name in arrival order. The returned map is the one passed in.
     */
    private Map<String, ArrayList<PendingStyle>> addPending(PendingStyle pending, Map<String, ArrayList<PendingStyle>> pendingRules) {
        ArrayList<PendingStyle> pendingList = pendingRules.get(pending.extendsName);
        if (pendingList == null) {
            // new name
            pendingList = new ArrayList<>();
            pendingRules.put(pending.extendsName, pendingList);
        }
        pendingList.add(pending);
        return pendingRules;
    }

    /**
     * Descriptors left null here take the CounterStyle defaults.
     */
    private CounterStyle buildStyle(PendingStyle pending) {
        CSSStyleDeclarationImpl style = pending.rule.getStyle();
        IntRange[] ranges = parseRanges(style);
        CounterStyle.NegativeSign negative = parseNegative(style);
        CounterStyle.Padding pad = parsePad(style);
        String prefix = parsePrefix(style);
        String suffix = parseSuffix(style);
        String fallback = parseFallback(style);
        return CounterStyle.create(pending.name, pending.algorithmType, pending.startValue, pending.symbols, pending.additiveSymbols, ranges, negative, prefix, suffix, pad, fallback);
    }

    /**
     * Descriptors left null here are inherited from the parent.
     */
    private CounterStyle buildExtendedStyle(PendingStyle pending, CounterStyle parent) {
        CSSStyleDeclarationImpl style = pending.rule.getStyle();
        IntRange[] ranges = parseRanges(style);
        CounterStyle.NegativeSign negative = parseNegative(style);
        CounterStyle.Padding pad = parsePad(style);
        String prefix = parsePrefix(style);
        String suffix = parseSuffix(style);
        String fallback = parseFallback(style);
        return CounterStyle.create(pending.name, parent, ranges, negative, prefix, suffix, pad, fallback);
    }

    /**
     * Entries are value/symbol pairs in either order, and the item after each pair must carry the
     * comma operator; that item is skipped. Weights must be non-negative and strictly decreasing.
     * For example, 10, 5, 1 is accepted, while 5 followed by 5 is rejected. Because the first
     * weight must be below Integer.MAX_VALUE, that value itself is refused.
     */
    private LinkedHashMap<Integer, String> parseAdditiveSymbols(CSSValueImpl value, CounterSystem algorithmType) {
        // the list with its commas as operator items
        CSSValueImpl valueList = withOperators(value);
        int count = valueList.getItemCount();
        if (count > 1) {
            LinkedHashMap<Integer, String> additiveSymbols = new LinkedHashMap<>();
            int lastSymbolValue = Integer.MAX_VALUE;
            boolean expectComma = false;
            for (int index = 0; index < count; index += 1) {
                CSSValueImpl item = valueList.getItemAt(index);
                boolean hasOperator = (item.getOperator() == CssValueExt.OperatorType.COMMA);
                if (expectComma != hasOperator) {
                    return null; // invalid syntax
                } else if (expectComma) {
                    expectComma = false;
                } else {
                    CSSValueImpl second = (index + 1 < count) ? valueList.getItemAt(index + 1) : null;
                    if (item.isStringOrIdent() && second != null && second.isInteger()) {
                        // (<symbol> <value>)
                        CSSValueImpl tmp = item;
                        item = second;
                        second = tmp;
                    }
                    // -1 marks a missing or non-integer weight and fails the check below.
                    int symbolValue = ( item != null && item.isInteger() ? item.getIntegerValue(0) : -1 );
                    if (symbolValue < 0 || symbolValue >= lastSymbolValue) {
                        return null; // invalid syntax
                    }
                    lastSymbolValue = symbolValue;
                    String symbolText = ( second != null && second.isStringOrIdent() ? second.getStringValue() : null );
                    if (symbolText == null || symbolText.isEmpty()) {
                        return null; // invalid syntax
                    }
                    additiveSymbols.put(symbolValue, symbolText);
                    expectComma = true;
                    index += 1;
                }
            }
            return additiveSymbols;
        }
        return null;
    }

    /**
     * Any syntax error yields null for the whole descriptor, so the default or inherited range is
     * used instead.
     */
    private IntRange[] parseRanges(CSSStyleDeclarationImpl style) {
        CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.RANGE);
        if (valueList == null) {
            // The default is handled by the CounterStyle instance.
            return null;
        }
        valueList = withOperators(valueList);
        int count = valueList.getItemCount();
        if (count < 2) {
            // not valid
            return null;
        }
        ArrayList<IntRange> rangeList = new ArrayList<>();
        boolean expectComma = false;
        for (int index = 0; index < count; index += 1) {
            CSSValueImpl item = valueList.getItemAt(index);
            // This is also evaluated for comma items, where its result is ignored.
            int limit = parseRangeBound(item, true); // lower bound
            boolean hasOperator = (item.getOperator() == CssValueExt.OperatorType.COMMA);
            if (expectComma != hasOperator) {
                // Invalid syntax
                return null;
            } else if (expectComma) {
                expectComma = false;
            } else {
                if (limit == Integer.MIN_VALUE) {
                    // a range has to be of the form <integer> <integer>
                    return null;
                }
                int upperLimit = (index + 1 < count) ? parseRangeBound(valueList.getItemAt(index + 1), false) : Integer.MIN_VALUE;
                if (upperLimit == Integer.MIN_VALUE || limit > upperLimit) {
                    // upper limit is inconsistent
                    return null;
                } else {
                    rangeList.add(IntRange.of(limit, upperLimit));
                }
                expectComma = true;
                index += 1;
            }
        }

        // Merge the array's ranges.
        mergeRanges(rangeList);

        return rangeList.toArray(new IntRange[0]);
    }

    private static CSSValueImpl withOperators(CSSValueImpl value) {
        ArrayList<CssValueExt> items = value.getValueList(true);
        return items != null ? new CSSValueImpl(items.toArray(new CSSValueImpl[0]), new CSSValueImpl.DelimiterType[0]) : value;
    }

    private int parseRangeBound(CSSValueImpl valueImpl, boolean lowerBound) {
        if (valueImpl.isIdentValue(CssKeyword.INFINITE)) {
            // "infinite" maps to plus or minus Integer.MAX_VALUE, which keeps Integer.MIN_VALUE
            // free as the invalid-token marker.
            return lowerBound ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
        } else if (valueImpl.isNumber()) {
            int limit = valueImpl.getIntegerValueRounded();
            // Clamping keeps a real bound from being read as the invalid-token marker.
            if (limit == Integer.MIN_VALUE) {
                // prevents negative wrap around
                limit = -Integer.MAX_VALUE;
            }
            return limit;
        } else {
            // invalid token
            return Integer.MIN_VALUE;
        }
    }

    private void mergeRanges(ArrayList<IntRange> rangeList) {
        // isInRange stops at the first range whose start exceeds the value, so it relies on the
        // order this sort produces.
        rangeList.sort(IntRange.COMPARATOR); // merge overlapping ranges
        for (int index = 1; index < rangeList.size(); index += 1) {
            IntRange lastRange = rangeList.get(index - 1);
            IntRange currentRange = rangeList.get(index);
            if (currentRange.getStart() <= lastRange.getEnd()) {
                // overlapping ranges
                if (currentRange.getEnd() < lastRange.getEnd()) {
                    // current range is fully overlapped by the previous one
                    rangeList.remove(index);
                } else {
                    // partially overlapped
                    rangeList.remove(index); // current range
                    rangeList.remove(index - 1); // previous range
                    rangeList.add(index - 1, lastRange.intersect(currentRange));
                }
            }
        }
    }

    /**
     * Return the negative symbols.
     *
     * @param style The CSSStyleDeclarationImpl.
     * @return The negative symbols or {@code null}.
     */
    private CounterStyle.NegativeSign parseNegative(CSSStyleDeclarationImpl style) {
        CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.NEGATIVE);
        if (valueList == null) {
            return null;
        }
        int count = valueList.getItemCount();
        // One item sets only the prefix; a second item sets the suffix. A missing part becomes "".
        if (count == 0 || count >= 3) {
            // not valid
            return null;
        }
        CSSValueImpl item = valueList.getItemAt(0);
        if (item == null || ! item.isStringOrIdent()) {
            return null;
        }
        CSSValueImpl second = null;
        if (count == 2) {
            second = valueList.getItemAt(1);
            if (second == null || ! second.isStringOrIdent()) {
                return null;
            }
        }
        String prefix = item.getStringValue();
        String suffix = second != null ? second.getStringValue() : null;
        return new CounterStyle.NegativeSign(prefix != null ? prefix : "", suffix != null ? suffix : "");
    }

    /**
     * Return the pad parameters for the counter.
     *
     * @param style The CSSStyleDeclarationImpl.
     * @return The pad parameters or {@code null}.
     */
    private CounterStyle.Padding parsePad(CSSStyleDeclarationImpl style) {
        CSSValueImpl valueList = style.getPropertyCSSValueSimple(CssProperty.PAD);
        if (valueList == null) {
            return null;
        }
        // Exactly two items are required, a width and a pad string, in either order.
        if (valueList.getItemCount() != 2) {
            // not valid
            return null;
        }
        CSSValueImpl item = valueList.getItemAt(0);
        CSSValueImpl second = valueList.getItemAt(1);
        if (item.isStringOrIdent() && second.isNumber()) {
            // Be flexible: (<string> <number>)
            CSSValueImpl tmp = item;
            item = second;
            second = tmp;
        }
        if (! item.isNumber() || ! second.isStringOrIdent()) {
            return null;
        }
        int width = item.getIntegerValue(0);
        // The accepted widths are 0 to 75 inclusive.
        if (width < 0 || width > 75) {
            // value out of range
            return null;
        }
        String padString = second.getStringValue();
        if (padString == null || padString.isEmpty()) {
            return null;
        }
        return new CounterStyle.Padding(width, padString);
    }

    private String parsePrefix(CSSStyleDeclarationImpl style) {
        CSSValueImpl item = style.getPropertyCSSValueSimple(CssProperty.PREFIX);
        // A value that is not a string or identifier is treated as absent.
        return (item != null && item.isStringOrIdent()) ? item.getStringValue() : null;
    }

    private String parseSuffix(CSSStyleDeclarationImpl style) {
        CSSValueImpl item = style.getPropertyCSSValueSimple(CssProperty.SUFFIX);
        return (item != null && item.isStringOrIdent()) ? item.getStringValue() : null;
    }

    private String parseFallback(CSSStyleDeclarationImpl style) {
        CSSValueImpl item = style.getPropertyCSSValueSimple(CssProperty.FALLBACK);
        String fallback = (item != null && item.isIdent()) ? item.getStringValue() : null;
        // A fallback that is not an identifier or not a valid style name becomes null, so it is
        // inherited or left unset.
        return CounterStyleRegistry.isValidStyle(fallback) ? fallback : null;
    }

    /**
     * A parsed {@code @counter-style} rule whose counter style has not been built yet.
     */
    static final class PendingStyle {
        public final String name;
        /**
         * Null for extends rules, which take the parent's system.
         */
        public final CounterSystem algorithmType;
        /**
         * Null unless the rule uses the extends system.
         */
        public final String extendsName;
        public final int startValue;
        public final String[] symbols;
        public final LinkedHashMap<Integer, String> additiveSymbols;
        public final CounterStyleRule rule;

        public PendingStyle(String name, CounterSystem algorithmType, String extendsName, int startValue, String[] symbols, LinkedHashMap<Integer, String> additiveSymbols, CounterStyleRule rule) {
            this.name = Objects.requireNonNull(name);
            this.algorithmType = algorithmType;
            this.extendsName = extendsName;
            this.startValue = startValue;
            this.symbols = symbols;
            this.additiveSymbols = additiveSymbols;
            this.rule = Objects.requireNonNull(rule);
        }
    }

}
