/*
 * Turns parser-side CssValueExt trees into ComputedValue objects and builds each kind of value
 * directly, from strings and dimensions to functions, lists, groups and declared values. With
 * caching enabled, most kinds come from a ValueFactory built over this factory; otherwise each
 * call allocates and, when ValueStatistics is enabled, records the new object. Keywords and
 * operators come from static tables either way. convertValue dispatches on the source's kind and
 * recurses into lists, parameters and groups, passing along the property or function that decides
 * whether an identifier stays a keyword. The WithBase and Resolved declared-value builders rewrite
 * relative URIs against a document URL or a node's base URI first.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.StyleValueFactory;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.w3c.dom.Node;

public class ValueFactoryImpl implements StyleValueFactory {
    /**
     * A shared factory without a value cache; it also produces the shared empty value below.
     */
    public static final ValueFactoryImpl plainFactory = new ValueFactoryImpl(false);

    private final ValueFactory valueCache;

    /**
     * Static fields initialize in textual order, so this must stay after plainFactory, which would
     * otherwise still be null here.
     */
    private static final ComputedValue emptyValue = plainFactory.newComputedValue();

    private static final boolean trackCreated = true;

    public ValueFactoryImpl(boolean enableCache) {
        valueCache = enableCache ? new ValueFactory(this) : null;
    }

    @Override
    public boolean isComputedStylesProvider() {
        return true;
    }

    @Override
    public ComputedValue ensureValue(CssValueExt src) {
        if (src instanceof ComputedValue) {
            return (ComputedValue) src;
        }
        return createValue(src);
    }

    /**
     * A holder class: the JVM builds the table on first use of createIdent, with one IdentValue
     * per keyword shared by every factory, cached or not.
     */
    private static class IdentCache {
        static final EnumMap<CssKeyword, ComputedValue> identValues = new EnumMap<CssKeyword, ComputedValue>(CssKeyword.class);
        static {
            for (CssKeyword ident: CssKeyword.values()) {
                identValues.put(ident, new IdentValue(ident));
            }
        }

    }


    /**
     * Unlike createEmptyValue, which returns one shared instance, each call allocates a new
     * EmptyValue.
     */
    public ComputedValue newComputedValue() {
        EmptyValue value = new EmptyValue();
        if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(value);
        return value;
    }

    @Override
    public ComputedValue createEmptyValue() {
        return emptyValue;
    }

    @Override
    public ComputedValue createValueList(CssKeyword item1, CssKeyword item2) {
        return createValueList(new CssValueExt[]{createIdent(item1), createIdent(item2)});
    }

    @Override
    public ComputedValue createValueList(CssValueExt item1, CssValueExt item2) {
        return createValueList(new CssValueExt[] {item1, item2});
    }

    @Override
    public ComputedValue createValue(CssValueExt src) {
        // Walks up from a CSSValueImpl to the nearest enclosing Property, noting on the way the
        // function type of the nearest CSSValueImpl ancestor that has one. For example, a value
        // nested in a function call inside a declaration gets both that function and the
        // declaration's property. Other CssValueExt kinds get neither.
        Property property = null;
        CssFunction func = null;
        if (src instanceof CSSValueImpl) {
            AbstractCSSNode parent = ((CSSValueImpl) src).getParent();
            while (parent != null && !(parent instanceof Property)) {
                if (parent instanceof CSSValueImpl && func == null) {
                    func = ((CSSValueImpl) parent).getFunctionType();
                }
                parent = parent.getParent();
            }
            if (parent != null) {
                property = (Property) parent;
            }
        }
        return convertValue(src, property == null ? null : property.getProperty(), func);
    }

    @Override
    public ComputedValue createValue(CssValueExt src, CssProperty property) {
        return convertValue(src, property, null);
    }

    @Override
    public ComputedValue createValue(CssValueExt src, CssFunction function) {
        return convertValue(src, null, function);
    }

    private ComputedValue convertValue(CssValueExt src, CssProperty property, CssFunction func) {
        // A null source gives null, and convertValues, createFunction and createGroup pass that
        // null on to their callers.
        if (src == null) {
            return null;
        }
        if (src instanceof ComputedValue) {
            return (ComputedValue) src;
        }
        // List items are converted one by one. A function context, when present, replaces the
        // property context, so an item never sees both.
        if (src.isValueList()) {
            ArrayList<CssValueExt> values = src.getValueList(false);
            ComputedValue[] list = new ComputedValue[values.size()];
            for (int i = 0; i < values.size(); i++) {
                if (func != null) {
                    list[i] = createValue(values.get(i), func);
                } else {
                    list[i] = createValue(values.get(i), property);
                }
            }
            return createValueList(list);
        } else if (src.isIdent()) {
            CssKeyword keyword = src.getIdentValue();
            if (keyword != null) {
                if (func != null) {
                    if (CssPropertyValidator.hasCustomIdentType(func)) {
                        if (CssPropertyValidator.getTypeRestrictions(func).contains(keyword)) {
                            return createIdent(keyword);
                        } else {
                            return createCustomIdent(src.getStringValue());
                        }
                    } else {
                        return createIdent(keyword);
                    }
                } else {
                    if (property == null || !CssPropertyValidator.hasCustomIdentValue(property)) {
                        return createIdent(keyword);
                    } else {
                        if (CssKeywords.globalKeywords.contains(keyword) ) {
                            return createIdent(keyword);
                        } else {
                            if (CssPropertyValidator.getCustomIdentRestrictions(property).contains(keyword)) {
                                return createIdent(keyword);
                            } else {
                                return createCustomIdent(src.getStringValue());
                            }
                        }
                    }
                }
            } else {
                return createCustomIdent(src.getStringValue());
            }
        } else if (src.isString()) {
            return createString(src.getStringValue());
        } else if (src.isInteger()) {
            // The order of these checks matters: integers and plain numbers are caught before the
            // unit test, so only values failing both become dimensions.
            return createInteger(src.getIntegerValueRounded());
        } else if (src.isNumber()) {
            return createNumber(src.getRawFloatValue());
        } else if (src.getUnit() != null) {
            return createDimension(src.getRawFloatValue(), src.getUnit());
        } else if (src.getOperator() != null) {
            return createOperator(src.getOperator());
        } else if (src.isURI()) {
            return createURI(src.getStringValue());
        }
        // Calc is kept as its CalcTree, and other known functions have their parameters converted
        // in that function's context. Unknown names keep the name and get their parameters
        // converted without context.
        CssFunction functionType = src.getFunctionType();
        if (functionType != null) {
            if (src.isCalcFunction()) {
                return createCalc(src.getCalcTree());
            } else {
                return createFunction(functionType, src.getFunctionParams());
            }
        } else if (src.isFunction()) {
            return createNamedFunction(src.getFunctionName(), src.getFunctionParams());
        } else if (src.isSquareBracketGroup()) {
            return createGroup(src.getSquareBracketGroup(), true, property, func);
        } else if (src.isEmpty()) {
            return createEmptyValue();
        }
        // Anything not recognised above ends as the shared empty value, exactly like an explicitly
        // empty source.
        return createEmptyValue();
    }

    @Override
    public ComputedValue createValueList(CssValueExt[] items) {
        return convertValues(items, false, null, null);
    }

    @Override
    public ComputedValue createValueList(CssValueExt[] items, boolean separated, CssProperty property) {
        return convertValues(items, separated, property, null);
    }

    @Override
    public ComputedValue createValueList(CssValueExt[] items, boolean separated, CssFunction function) {
        return convertValues(items, separated, null, function);
    }

    public ComputedValue convertValues(CssValueExt[] items, boolean separated, CssProperty property, final CssFunction func) {
        // A single item is returned unwrapped, with no list and no comma.
        if (items.length == 1) {
            return convertValue(items[0], property, func);
        } else {
            ArrayList<ComputedValue> itemList = new ArrayList<ComputedValue>(items.length);
            for (int i = 0; i < items.length; i++) {
                // Separated lists get a comma operator before every item but the first, so three
                // items give five entries.
                if (separated && i > 0) {
                    itemList.add(createOperator(CssValueExt.OperatorType.COMMA));
                }
                ComputedValue item = convertValue(items[i], property, func);
                // One failed item discards the whole list.
                if (item == null) {
                    return null;
                }
                // Each converted item's entries are appended, so nested lists flatten into this
                // one; an item holding two values plus a single value give three entries.
                for (int k = 0; k < item.getItemCount(); k++) {
                    itemList.add(item.getItemAt(k));
                }
            }
            // An empty items array, or items contributing no entries, yields the shared empty
            // value.
            if (itemList.isEmpty()) {
                return createEmptyValue();
            } else {
                ValueList list;
                if (valueCache != null) {
                    list = valueCache.createValueList(itemList.toArray(new ComputedValue[itemList.size()]));
                } else {
                    list = new ValueList(itemList.toArray(new ComputedValue[itemList.size()]));
                    if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(list);
                }
                return  list;
            }
        }
    }

    @Override
    public ComputedValue parseValue(String css, CssProperty property) {
        // Runs the text through a new CSSValueImpl and converts it with the property as context.
        return createValue(new CSSValueImpl(css), property);
    }

    @Override
    public StringValue2 createString(String value) {
        if (valueCache != null) {
            return valueCache.createString(value);
        } else {
            StringValue2 newString = new StringValue2(value);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(newString);
            return newString;
        }
    }

    @Override
    public ComputedValue createURI(String uri) {
        // URIs are never looked up in the value cache, though the string inside may be.
        FunctionValue2 value =  new FunctionValue2(CssFunction.URL, createString(uri));
        if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(value);
        return value;
    }

    public ComputedValue createUriWithBase(String uri, Node node) {
        FunctionValue2 value =  new FunctionValue2(CssFunction.URL, createString(uri));
        if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(value);
        // With no document URL given, resolution uses the node's base URI; a null node leaves the
        // URI unresolved.
        return resolveRelativeWithNode(value, null, node);
    }

    @Override
    public ComputedValue createInteger(int value) {
        if (valueCache != null) {
            return valueCache.createInteger(value);
        } else {
            IntegerValue newInteger = new IntegerValue(value);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(newInteger);
            return newInteger;
        }
    }

    @Override
    public ComputedValue createNumber(float value) {
        // Plain numbers are dimensions with the NUMBER unit, so they share the DimensionValue code
        // and the cache path of createDimension.
        return createDimension(value, CssUnit.NUMBER);
    }

    @Override
    public ComputedValue createDimension(float value, CssUnit unit) {
        if (valueCache != null) {
            return valueCache.createFloat(value, unit);
        } else {
            DimensionValue newDimension = new DimensionValue(value, unit);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(newDimension);
            return newDimension;
        }
    }

    @Override
    public ComputedValue createIdent(CssKeyword ident) {
        // Comes from the static table regardless of caching. Every keyword has an entry, so any
        // non-null keyword finds its value.
        return IdentCache.identValues.get(ident);
    }

    @Override
    public ComputedValue createCustomIdent(String ident) {
        if (valueCache != null) {
            return valueCache.createIdent(ident);
        } else {
            // Custom identifiers are StringValue objects, a different class from the StringValue2
            // that createString builds.
            StringValue value = new StringValue(ident);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(value);
            return value;
        }
    }

    @Override
    public CssValueExt createIdentAuto() {
        return createIdent(CssKeyword.AUTO);
    }

    @Override
    public CssValueExt createIdentNone() {
        return createIdent(CssKeyword.NONE);
    }

    public ComputedValue createCalc(CalcTree calcTree) {
        ComputedValue value;
        if (valueCache != null) {
            value = valueCache.createCalc(calcTree);
        } else {
            // The expression is held as its CalcTree with no separate parameter value.
            value = new FunctionValue3(CssFunction.CALC, null, calcTree);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(value);
        }
        return value;
    }

    public ComputedValue createFunction (CssFunction function, CssValueExt value) {
        ComputedValue params = null;
        // Parameters are converted with the function as context. No value means no parameters,
        // while a failed conversion makes the whole function null.
        if (value != null) {
            params = createValue(value, function);
            if (params == null) {
                return null;
            }
        }
        ComputedValue computedValue;
        if (valueCache != null) {
            computedValue = valueCache.createFunction(function, params);
        } else {
            computedValue = new FunctionValue2(function, params);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(computedValue);
        }
        return computedValue;
    }


    public ComputedValue createNamedFunction (String name, CssValueExt value) {
        ComputedValue computedValue;
        if (valueCache != null) {
            // Parameters are converted with whatever context their parents supply, and a null
            // value yields null parameters.
            computedValue = valueCache.createNamed(name, createValue(value));
        } else {
            computedValue = new FunctionValue(name, createValue(value));
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(computedValue);
        }
        return computedValue;
    }

    /**
     * Fast path for short numeric text: text under 20 characters that starts with a digit is
     * scanned over digits and dots. If the scan reaches the end, the text is an integer, or a
     * number when a dot was seen; otherwise the rest must be a unit suffix. For example, "12"
     * gives integer 12, "1.5" gives a number, and "12px" scans to i=2 and looks up the suffix
     * "px". Text starting with a sign or a dot, a NumberFormatException and an unknown suffix all
     * fall back to parseValue.
     */
    public ComputedValue parseNumeric(String text) {
        int len = text.length();
        if(text != null && !text.isEmpty() && len < 20) {
            char start = text.charAt(0);
            if (start < '0' || start > '9') {
                return parseValue(text, null);
            }
            char[] buffer = text.toCharArray();
            int i = 1;
            boolean integer = true;
            char ch = 0;
            while(i<len) {
                ch = buffer[i];
                if ((ch >= '0' && ch <= '9') || ch == '.') {
                    if(ch == '.') {
                        integer = false;
                    }
                    i++;
                } else {
                    break;
                }
            }
            if(i==len) {
                try {
                    if(integer) {
                        return createInteger(CssValueUtils.parseIntValue(false, text));
                    } else {
                        return createNumber(CssValueUtils.parseFloatValue(false, text));
                    }
                } catch(NumberFormatException e) {
                    // fallback
                }
                return parseValue(text, null);
            } else {
                // A lone trailing '%' maps directly to PERCENTAGE: "50%" stops at i=2, which
                // equals len-1, and gives 50 percent without a suffix lookup.
                CssUnit unit = (i == len-1 && ch == '%') ? CssUnit.PERCENTAGE: CssUnit.fromSuffix(text.substring(i));
                if(unit != null) {
                    try {
                        return createDimension(Float.parseFloat(text.substring(0,i)), unit);
                    } catch(NumberFormatException e) {
                        // fallback
                    }
                }
                return parseValue(text, null);
            }
        } else {
            return parseValue(text, null);
        }
    }


    public OperatorValue createOperator(CssValueExt.OperatorType op) {
        // Operators come from a static table per type, never from the value cache.
        return OperatorValue.instances.get(op);
    }

    public GroupValue createGroup(CssValueExt value, boolean bracketed, CssProperty property, CssFunction function) {
        GroupValue group;
        if (value != null) {
            // Content is converted in the same property and function context as the group. A
            // failed conversion makes the group null, while a null value makes an empty group.
            ComputedValue content = convertValue(value, property, function);
            if (content == null) {
                return null;
            }
            group = new GroupValue(content, bracketed);
        } else {
            group = new GroupValue(null, bracketed);
        }
        if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(group);
        return group;
    }

    /**
     * Matches targets by identity and in order. replacePos only advances on a match, so targets
     * must appear in value in the same order as the list, and once one is not found no later
     * target is replaced. Each replacement's entries are spliced in, so value a b c with b
     * replaced by x y gives a x y c.
     */
    public ComputedValue replaceItems(ComputedValue value, List<ComputedValue> replaced, List<ComputedValue> replacements) {
        if (replaced.size() != replacements.size()) {
            throw new IllegalArgumentException("There must be exactly one replacement for each target value.");
        }
        // A single-item value with a single target is compared as a whole instead of item by item.
        if (value.getItemCount() == 1 && replaced.size() == 1) {
            return value == replaced.get(0) ? replacements.get(0) : value;
        }
        ArrayList<ComputedValue> newValues = new ArrayList<>();
        int replacePos = 0;
        int replaceCount = replaced.size();
        for (int i = 0; i < value.getItemCount(); i++) {
            ComputedValue item = value.getItemAt(i);
            if (replacePos < replaceCount && item == replaced.get(replacePos)) {
                ComputedValue replacement = replacements.get(replacePos);
                for (int j = 0; j < replacement.getItemCount(); j++) {
                    newValues.add(replacement.getItemAt(j));
                }
                replacePos++;
            } else {
                newValues.add(item);
            }
        }
        // Replacements with no entries can empty the result, which then becomes the shared empty
        // value; a single remaining item is returned unwrapped.
        if (newValues.isEmpty()) {
            return createEmptyValue();
        }
        if (newValues.size() == 1) {
            return newValues.get(0);
        }
        return createValueList(newValues.toArray(new ComputedValue[newValues.size()]));
    }

    public DeclaredValue createSpecified(ComputedValue value, SpecificityImpl specificity,
                                  boolean important, SourceInfo sourceInfo) {
        if (valueCache != null) {
            return valueCache.createSelector(value, specificity, important, sourceInfo);
        } else {
            return new DeclaredValue(value, specificity, important, sourceInfo);
        }
    }

    /**
     * A default declaration: the null specificity constant, not important, and no source info.
     */
    public DeclaredValue createSpecifiedDefault(ComputedValue value) {
        return createSpecified(value, SpecificityImpl.SPECIFICITY_NULL, false, null);
    }

    /**
     * Copies importance and source from the existing declaration but passes null specificity when
     * it has none.
     */
    public DeclaredValue createSpecifiedFrom(ComputedValue value, DeclaredValue specified) {
        return createSpecified(value,
                specified.hasSpecificity() ? specified.getSpecificity() : null,
                specified.isImportant(),
                specified.getSourceInfo());
    }

    public DeclaredValue createSpecifiedWithBase(DeclaredValue specified, String base, Node node) {
        return createSpecifiedResolved(specified.getValue(),
                specified.hasSpecificity() ? specified.getSpecificity() : null,
                specified.isImportant(),
                specified.getSourceInfo(),
                base, node);
    }

    public DeclaredValue createSpecifiedWithBaseFrom(ComputedValue value, DeclaredValue specified, String base,
                                              Node node) {
        return createSpecifiedResolved(value,
                specified.hasSpecificity() ? specified.getSpecificity() : null,
                specified.isImportant(),
                specified.getSourceInfo(),
                base, node);
    }

    public DeclaredValue createSpecifiedResolved(ComputedValue value, SpecificityImpl sel, boolean important,
                                          SourceInfo source, String documentUrl, Node node) {
        // Values without a URI skip resolution and are wrapped unchanged.
        if (value.containsUri()) {
            return createSpecified(resolveRelativeWithNode(value, documentUrl, node), sel, important, source);
        } else {
            return createSpecified(value, sel, important, source);
        }

    }

    private ComputedValue resolveRelativeWithNode(ComputedValue value, String documentUrl, Node node) {
        // With neither base given nothing can be resolved; an explicit document URL takes
        // precedence over the node's base URI.
        if (documentUrl == null && node == null) {
            return value;
        }
        if (value.containsUri()) {
            if (documentUrl == null) {
                documentUrl = node.getBaseURI();
            }
            return resolveRelativeTo(value, documentUrl);
        } else {
            return value;
        }
    }

    private final ComputedValue resolveRelativeTo(final ComputedValue value, String documentUrl) {

        // An empty or null URL leaves the value as it is. A malformed base still proceeds with a
        // null context URL, under which java.net.URL accepts only absolute URIs, so relative ones
        // stay unchanged.
        if (documentUrl != null && documentUrl.length() > 0) {
            URL url;
            try {
                url = new URL(documentUrl);
            } catch (MalformedURLException e) {
                return resolveAgainst(value, (URL)null);
            }
            return resolveAgainst(value, url);
        } else {
            return value;
        }
    }

    private ComputedValue resolveAgainst(final ComputedValue value, URL url) {
        // URIs are rebuilt from the resolved URL, and one that cannot be resolved is returned as
        // it was.
        if (value.isURI()) {
            URL resolved;
            try {
                resolved = new URL(url, value.getStringValue());
            } catch (MalformedURLException e) {
                return value;
            }
            return createURI(resolved.toString());
        } else if (value.isValueList()) {
            boolean changed = false;
            final ArrayList<CssValueExt> items = new ArrayList<CssValueExt>();
            for (int i = 0; i < value.getItemCount(); i++) {
                ComputedValue item = value.getItemAt(i);
                ComputedValue newValue = resolveAgainst(item, url);
                // Identity comparison detects change, so an unchanged list is returned as the same
                // object instead of being rebuilt.
                if (item != newValue) changed = true;
                items.add(newValue);
            }
            if (changed) {
                // The items are already computed, so rebuilding keeps any comma operators as
                // ordinary entries rather than adding new ones.
                return createValueList(items.toArray(new CssValueExt[items.size()]));
            }
        } else if (value.isFunction()) {
            ComputedValue params = value.getFunctionParams();
            ComputedValue newParams = params == null ? null : resolveAgainst(params, url);
            // A function is rebuilt only when its parameters changed, by type when it has one and
            // by name otherwise.
            if (newParams != params) {
                if (value.getFunctionType() != null) {
                    return createFunction(value.getFunctionType(), newParams);
                } else {
                    return createNamedFunction(value.getFunctionName(), newParams);
                }
            }
        }
        return value;
    }


}
