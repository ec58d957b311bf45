package com.dallator.css.data;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.data.generated.Initializer;
import com.dallator.css.data.validator.CssFunction;
import com.dallator.css.data.validator.CssFunctionValidator;
import com.dallator.css.data.validator.CssPropertyData;
import com.dallator.css.data.validator.CssValidator;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.w3c.css.sac.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.DOMException;

/**
 * Methods and <i>constants</i> for CSS properties and functions.
 *
 */
public class CssData {
    public enum CssDataMode {
        /**
         * Accepts all CSS properties and values without validation.
         */
        ALL,
        /**
         * Validates the CSS properties supported by this library.
         */
        RO,
        /**
         * Validates the CSS properties supported by this library and additionally accepts properties known to Apache Batik.
         */
        RO_THIRD_PARTY,
        /**
         * Validates the CSS properties supported by this library and additionally accepts properties known to Apache Batik with loose value checking.
         */
        RO_THIRD_PARTY_LOOSE,
        ;

        public static CssDataMode DEFAULT_VALIDATION_MODE = ALL;
        public static CssDataMode DEFAULT_SUPPORT_QUERY_MODE = RO;
    }


    private static final Set<String> globalFunctionNames = createImmutableSet("var", "applicationvalue", "attr", "-ro-attr", "-ro-attr-ancestor", "-ro-attr-date", "attrvalue", "attrbyunit", "calc", "element");
    private static final Set<CssProperty> excludedProperties = createImmutableSet(CssProperty.QUOTES);

    /**
     * Debugging flag, false by default.
     */
    private static boolean debug = false;

    private static final Set<CssProperty> propertyNames;
    private static final Set<String> functionNames;
    private static final Set<CssProperty> shorthandProperties;
    private static final Map<CssProperty, CssProperty[]> longhandPropertyNames;
    private static final Set<CssProperty> nonShorthandProperties;
    private static final Set<CssProperty> inheritedProperties;
    private static final Set<CssProperty> noInitialProperties;
    private static final Set<CssProperty> colorCandidateProperties;
    private static final Set<String> batikPropertyNames;
    private static final Set<CssProperty> defaultStyleProperties;
    private static final Set<CssProperty> lengthCandidateProperties;
    private static final Set<CssProperty> numberCandidateProperties;
    private static final Set<CssProperty> integerCandidateProperties;

    private static final EnumMap<CssProperty, CssPropertyData> propertyDataMap;
    private static final HashMap<String, CssFunction> functionMap;

    // must be initialized before the static block, which sorts with it
    public static final Comparator<String> PREFIX_STRING_COMPARATOR = new PrefixStringComparator();

    static {
        propertyDataMap = Initializer.initDataMap();
        functionMap = Initializer.initFunctionMap();

        // create additional (static) sets needed:
        Set<CssProperty> tempShorthandProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempNonShorthandProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempInheritedProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempNoInitialProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempColorCandidateProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempLengthCandidateProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempNumberCandidateProperties = EnumSet.noneOf(CssProperty.class);
        Set<CssProperty> tempIntegerCandidateProperties = EnumSet.noneOf(CssProperty.class);
        Map<CssProperty, CssProperty[]> tempLonghandPropertyNames = new EnumMap<>(CssProperty.class);
        Set<CssProperty> tempDefaultStyleProperties = EnumSet.noneOf(CssProperty.class);
        for (Map.Entry<CssProperty, CssPropertyData> current : propertyDataMap.entrySet()) {
            CssProperty propertyName = current.getKey();
            CssPropertyData propertyData = current.getValue();
            // Excluded properties get into none of the derived sets, so they count as unsupported
            // in RO mode and are never shorthand, inherited or candidate properties here.
            if (excludedProperties.contains(propertyName)) {
                continue;
            }
            if (!propertyData.isShorthand()) {
                tempNonShorthandProperties.add(propertyName);
                if (!propertyData.isExcludeFromDefaultStyles()) {
                    tempDefaultStyleProperties.add(propertyName);
                }
            }
            else {
                tempShorthandProperties.add(propertyName);
                // Only shorthands get an entry, so getLonghandPropertyNames returns null for
                // longhands and unknown properties.
                tempLonghandPropertyNames.put(propertyName, propertyData.getLonghands());
            }

            if (propertyName.getInherited()) {
                tempInheritedProperties.add(propertyName);
            }
            // An empty initial value is treated the same as a missing one.
            if ((propertyName.getInitialValue() == null) || (propertyName.getInitialValue().equals(""))) {
                tempNoInitialProperties.add(propertyName);
            }

            // A fresh traits object per property, because determineValueTraits fills it in and the
            // flags must not carry over to the next property.
            CssValidator.PropertyValueTraits valueTraits = new CssValidator.PropertyValueTraits();
            propertyData.getValidator().determineValueTraits(valueTraits);

            if (valueTraits.hasLength) {
                tempLengthCandidateProperties.add(propertyName);
            }
            // Length wins over number. A property is a number candidate only when its values allow
            // no length but allow a number or an integer. For example, traits {number, integer}
            // give a number candidate, and traits {length, number} give only a length candidate.
            if (!valueTraits.hasLength && (valueTraits.hasNumber || valueTraits.hasInteger)) {
                tempNumberCandidateProperties.add(propertyName);
            }
            // Integer candidates are the narrowest group: integer values only, with neither length
            // nor number allowed. Every integer candidate is therefore also a number candidate.
            if (!valueTraits.hasLength && !valueTraits.hasNumber && valueTraits.hasInteger) {
                tempIntegerCandidateProperties.add(propertyName);
            }
            if (valueTraits.hasColor) {
                tempColorCandidateProperties.add(propertyName);
            }
        }
        // This is a key-set view of the EnumMap, so removeAll here also deletes the excluded
        // entries from propertyDataMap itself. After this, validation looks up no data for
        // excluded properties, and the value-only isValid returns false for them unless a CSS-wide
        // keyword or global function matched first.
        Set<CssProperty> tempPropertyNames = propertyDataMap.keySet();
        tempPropertyNames.removeAll(excludedProperties);

        // convert into immutable sets (save final fields from modification)
        propertyNames = Collections.unmodifiableSet(tempPropertyNames);
        // Function and Batik names are kept in prefix order: unprefixed names first, then names
        // starting with '-', each group in plain String order. This uses PREFIX_STRING_COMPARATOR,
        // which must already be assigned at this point.
        functionNames = toPrefixOrderedSet(functionMap.keySet());
        shorthandProperties = Collections.unmodifiableSet(tempShorthandProperties);
        nonShorthandProperties = Collections.unmodifiableSet(tempNonShorthandProperties);
        inheritedProperties = Collections.unmodifiableSet(tempInheritedProperties);
        noInitialProperties = Collections.unmodifiableSet(tempNoInitialProperties);
        colorCandidateProperties = Collections.unmodifiableSet(tempColorCandidateProperties);
        batikPropertyNames = toPrefixOrderedSet(collectBatikPropertyNames());
        longhandPropertyNames = Collections.unmodifiableMap(tempLonghandPropertyNames);
        defaultStyleProperties = Collections.unmodifiableSet(tempDefaultStyleProperties);
        lengthCandidateProperties = Collections.unmodifiableSet(tempLengthCandidateProperties);
        numberCandidateProperties = Collections.unmodifiableSet(tempNumberCandidateProperties);
        integerCandidateProperties = Collections.unmodifiableSet(tempIntegerCandidateProperties);
    }

    /**
     * Compares two strings by moving '-' (prefix) to the end of alphabet.
     *
     */
    private static final class PrefixStringComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            final boolean isPrefix1 = o1.startsWith("-");
            final boolean isPrefix2 = o2.startsWith("-");
            if (isPrefix1 != isPrefix2) {
                // Names starting with '-' sort after all others. For example, compare("-ro-attr",
                // "calc") is 1, so "-ro-attr" comes after "calc".
                return isPrefix1 ? 1 : -1;
            }
            // Two names with the same prefix status fall back to plain String order, which keeps
            // the comparator consistent with equals for the TreeSet.
            return o1.compareTo(o2);
        }
    }

    /**
     * Creates a <code>TreeSet</code> with a {@link PrefixStringComparator} out of the given set and then converts it into an immutable set backed by a <code>LinkedHashSet</code> to maintain its ordering.
     * 
     */
    private static Set<String> toPrefixOrderedSet(Set<String> otherSet) {
        Set<String> prefixOrderedSet = new TreeSet<>(PREFIX_STRING_COMPARATOR);
        prefixOrderedSet.addAll(otherSet);
        // The sorted result is copied into a LinkedHashSet, which keeps the sort order and gives
        // hash lookups. The wrapper blocks changes through the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(prefixOrderedSet));
    }


    /**
     * Convenience function to validate property including value.
     *
     * @param name property name; in the third-party modes, properties only known to Batik are checked by name only.
     */
    public static boolean isValid(String name, CSSValueImpl value, CssPropertyValidator.ValidationMode cssValidationMode) {
        if ((name == null) || (name.isEmpty()) || (value == null)) {
            return false;
        }

        // first check circumstances where value check is not necessary
        if (cssValidationMode == null || cssValidationMode == CssPropertyValidator.ValidationMode.ALL) {
            return true;
        }

        // Custom properties ("--" prefix) take any value in every validating mode.
        if (isCustomProperty(name)) {
            return true;
        }

        // check Batik property
        CssProperty namedProperty = CssPropertyToolkit.parse(name);
        switch (cssValidationMode) {
            case RO:
                // An RO-unsupported name is rejected before any value check. This also covers
                // names for which parse gives null.
                if (!isSupported(namedProperty, name, CssPropertyValidator.ValidationMode.RO)) {
                    return false;
                }
                break;
            case RO_THIRD_PARTY:
                // In this mode a Batik name is accepted by name only when RO does not support it.
                // A name RO also supports falls through to the full value check below.
                if (batikPropertyNames.contains(name) && (!isSupported(namedProperty, name, CssPropertyValidator.ValidationMode.RO))) {
                    return true;
                }
                break;
            case RO_THIRD_PARTY_LOOSE:
                // In loose mode every Batik name is accepted without looking at its value, even
                // one RO supports.
                if (batikPropertyNames.contains(name)) {
                    return true;
                }
                break;
            default:
                break;
        }

        return isValid(namedProperty, value, cssValidationMode);
    }

    /**
     * Convenience function to validate value only (via a known property).
     *
     * @param namedProperty the property the value is validated against.
     */
    public static boolean isValid(CssProperty namedProperty, CSSValueImpl value, CssPropertyValidator.ValidationMode cssValidationMode) {
        // check circumstances where value check is not necessary
        if (cssValidationMode == null || cssValidationMode == CssPropertyValidator.ValidationMode.ALL) {
            return true;
        }

        // CSS-wide keywords are valid for every property:
        if (hasCssWideKeyword(value)) {
            return true;
        }
        // global functions are always valid independent of the actual property:
        if (containsFunctionFrom(value, globalFunctionNames)) {
            return true;
        }

        // unknown properties are invalid
        if (namedProperty == null) {
            return false;
        }

        // check property if contained in property data
        CssPropertyData propertyMap = propertyDataMap.get(namedProperty);
        // A property with no data or no validator counts as invalid, not as unchecked.
        if ((propertyMap == null) || (propertyMap.getValidator() == null)) {
            return false;
        }
        // Runtime failures inside a validator come out as a DOMException with VALIDATION_ERR, so
        // callers see only DOM exceptions from here.
        try {
            return propertyMap.isValid(value);
        }
        catch (RuntimeException e) {
            // re-wrap exception into DOM2
            throw new DOMException(DOMException.VALIDATION_ERR, "Internal error when validating CSS property \"" + namedProperty + "\" with value \"" + value + "\" caused by: " + e);
        }
    }

    /**
     * Convenience function to validate property including value.
     *
     * @param name property name; in the third-party modes, properties only known to Batik are checked by name only.
     */
    public static boolean isValid(String name, String value, CssPropertyValidator.ValidationMode cssValidationMode) {
        // Null and blank values are treated alike: after trimming both are empty and rejected. For
        // example, "  " returns false.
        if (value == null) {
            value = "";
        }
        value = value.trim();

        if ((name == null) || (name.isEmpty()) || (value.isEmpty())) {
            return false;
        }

        // check value
        CSSValueImpl cssValue = parseValue(value);
        if (cssValue == null) {
            return false;
        }
        return isValid(name, cssValue, cssValidationMode);
    }

    /**
     * Convenience function to validate value only (via a known property).
     *
     * @param namedProperty the property the value is validated against.
     */
    public static boolean isValid(CssProperty namedProperty, String value, CssPropertyValidator.ValidationMode cssValidationMode) {
        if (value == null) {
            value = "";
        }
        value = value.trim();

        // Unlike the name overload, an empty value is not rejected here. It goes to the parser,
        // and a parse failure gives false.
        if (namedProperty == null) {
            return false;
        }

        // check value
        CSSValueImpl cssValue = parseValue(value);
        if (cssValue == null) {
            return false;
        }
        return isValid(namedProperty, cssValue, cssValidationMode);
    }

    private static CSSValueImpl parseValue(String value) {
        // The parser runs in ALL mode so it only checks syntax. Validation against the requested
        // mode is done afterwards by isValid, and any parse exception gives null.
        CssParser parser = new CssParser().setValidationMode(CssPropertyValidator.ValidationMode.ALL);
        try {
            return (CSSValueImpl)parser.parsePropertyValue(new InputSource(new StringReader(value)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convenience function that checks if the given string is a single valid CSS declaration.
     */
    public static boolean isValid(String declaration, CssPropertyValidator.ValidationMode cssValidationMode) {
        if ((declaration == null) || (declaration.isEmpty())) {
            return false;
        }
        // A trailing ';' is rejected, so "color: red;" gives false while "color: red" is checked.
        if (declaration.trim().endsWith(";")) {
            return false;
        }

        // use the parsing process to check for a single declaration and to return the value of it:
        CssParser parser = new CssParser().setValidationMode(CssPropertyValidator.ValidationMode.ALL);
        try {
            CSSStyleDeclarationImpl styleDeclaration = (CSSStyleDeclarationImpl)parser.parseStyleDeclaration(new InputSource(new StringReader(declaration)));

            // Only a single declaration passes. "a: 1; b: 2" parses to two declarations and gives
            // false.
            if (styleDeclaration.getLength() != 1) {
                return false;
            }

            String name = styleDeclaration.getProperty(0).getName();
            CSSValueImpl value = (CSSValueImpl)styleDeclaration.getPropertyCSSValue(name);
            return isValid(name, value, cssValidationMode);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Checks if this is one of the CSS wide keywords which are never rejected by CSS.
     */
    private static boolean hasCssWideKeyword(CSSValueImpl value) {
        // The value must not be null here, because its numerical string value is read directly.
        switch (value.getNumericalStringValue()) {
            case 3:
            case 4:
            case 5:
            case 531:
            case 532:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if this CSSValue contains one of the given functions.
     */
    private static final boolean containsFunctionFrom(CSSValueImpl value, Set<String> functionNames) {
        // Items inside a list can be null, and a null item matches nothing.
        if (value == null) {
            return false;
        }
        String functionName = CssFunctionValidator.getFunctionName(value);
        if (functionName != null) {
            if (functionNames.contains(functionName)) {
                return true;
            }
            else {
                // functions can contain "var" functions as parameters
                return containsFunctionFrom(value.getFunctionParams(), functionNames);
            }
        }

        // Lists are searched item by item, so a global function anywhere in a multi-part value
        // makes the whole value match.
        for (int i = 0; i < value.getLength(); i++) {
            if (containsFunctionFrom((CSSValueImpl)value.item(i), functionNames)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasGlobalFunction(CSSValueImpl value) {
        return containsFunctionFrom(value, globalFunctionNames);
    }

    /**
     * Indicates if debugging is enabled.
     *
     * @return true if debug information should be added. Default value is false.
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Indicates if given property and/or property name is supported by the given mode.
     */
    public static boolean isSupported(CssProperty namedProperty, String propertyName, CssPropertyValidator.ValidationMode cssValidationMode) {
        // The mode must not be null, because a switch on a null enum throws NullPointerException.
        switch (cssValidationMode) {
            case ALL:
                // supports all
                return true;
            case RO:
                // propertyNames excludes the excluded properties, so those are unsupported in RO
                // mode even though CssProperty defines them.
                return propertyNames.contains(namedProperty);
            case RO_THIRD_PARTY:
            case RO_THIRD_PARTY_LOOSE:
                // Batik names are compared as raw strings, so they must match exactly, case
                // included.
                return propertyNames.contains(namedProperty) || batikPropertyNames.contains(propertyName);
            default:
                return false;
        }
    }

    /**
     * @return A set of all properties supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<CssProperty> getPropertyNames() {
        return propertyNames;
    }

    /**
     * @return A set of all <b>non-shorthand</b> properties supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<CssProperty> getPropertyNamesNonShorthand() {
        return nonShorthandProperties;
    }

    /**
     * @return A set of all shorthand properties supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<CssProperty> getPropertyNamesShorthands() {
        return shorthandProperties;
    }

    /**
     * @return A set of all non-shorthand properties that are not excluded from default styles.
     */
    public static final Set<CssProperty> getPropertyNamesDefaultStyle() {
        return defaultStyleProperties;
    }

    /**
     * @return A set of all inherited properties supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<CssProperty> getPropertyNamesInherited() {
        return inheritedProperties;
    }

    /**
     * @return A set of CSS properties that could contain colors supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<CssProperty> getPropertyNamesColorCandidate() {
        return colorCandidateProperties;
    }

    public static final Set<CssProperty> getPropertyNamesLengthCandidate() {
        return lengthCandidateProperties;
    }

    public static final boolean isLengthCandidateProperty(String name) {
        final CssProperty parse = CssPropertyToolkit.parse(name);
        // An unparseable name counts as not a length candidate rather than raising an error.
        return parse != null ? lengthCandidateProperties.contains(parse) : false;
    }

    public static final boolean isLengthCandidateProperty(CssProperty parse) {
        return parse != null ? lengthCandidateProperties.contains(parse) : false;
    }

    public static final Set<CssProperty> getPropertyNamesNumberCandidate() {
        return numberCandidateProperties;
    }

    /**
     * Returns the set of all properties that have no initial value.
     */
    public static final Set<CssProperty> getPropertyNamesNoInitial() {
        return noInitialProperties;
    }

    /**
     * @return A set of all property names known to the Batik CSS engines, used by CSS validation mode {@link CssDataMode#RO_THIRD_PARTY}.
     */
    public static final Set<String> getPropertyNamesBatik() {
        return batikPropertyNames;
    }

    /**
     * @return A set of all function names supported by CSS validation mode {@link CssDataMode#RO}.
     */
    public static final Set<String> getFunctionNames() {
        return functionNames;
    }


    /**
     * @return The initial value of the given property, or null if the property is null.
     */
    public static String getInitialValue(CssProperty property) {
        if (property == null) {
            return null;
        }

        return property.getInitialValue();
    }

    /**
     * Returns the longhand properties associated to the given shorthand property.
     *
     * @return The longhand properties, or <code>null</code>.
     */
    public static CssProperty[] getLonghandPropertyNames(CssProperty name) {
        // Returns the shared array stored in the map, not a copy.
        return longhandPropertyNames.get(name);
    }


    /**
     * @return Map for all function names (see {@link #getFunctionNames()}) to their associated CssFunction object.
     */
    public static final HashMap<String, CssFunction> getFunctionMap() {
        // This returns the map itself, which is mutable. Changes made by callers affect validation
        // for everyone.
        return functionMap;
    }

    /**
     * Check if this is a custom property (using the hyphen-minus prefix convention).
     */
    public static final boolean isCustomProperty(String name) {
        if (name == null) {
            return false;
        }
        return name.startsWith("--");
    }

    public static boolean isInherited(String name) {
        // Custom properties always count as inherited. Unknown names count as not inherited.
        if (isCustomProperty(name)) {
            return true;
        }
        CssProperty property = CssPropertyToolkit.parse(name);
        return property != null ? property.getInherited() : false;
    }

    public static boolean isShorthand(CssProperty name) {
        return shorthandProperties.contains(name);
    }

    public static boolean isDefaultStyle(CssProperty name) {
        return defaultStyleProperties.contains(name);
    }

    public static boolean isColorCandidate(CssProperty name) {
        return colorCandidateProperties.contains(name);
    }

    public static boolean isIntegerCandidate(CssProperty name) {
        return integerCandidateProperties.contains(name);
    }

    /**
     * Returns the set of property names known to the Batik SVG CSS engines.
     */
    @SuppressWarnings("nls")
    private static final Set<String> collectBatikPropertyNames() {
        final String batikPackagePath = "com.dallator.apache.batik.css.engine.";

        Set<String> batikPropertyNames = new HashSet<String>();
        // The SVG and SVG 1.2 engines share many names, and the set keeps each name once.
        batikPropertyNames.addAll(readNamesFromStaticField(batikPackagePath + "SVGCSSEngine", "SVG_VALUE_MANAGERS", "getPropertyName"));
        batikPropertyNames.addAll(readNamesFromStaticField(batikPackagePath + "SVG12CSSEngine", "SVG_VALUE_MANAGERS", "getPropertyName"));

        return batikPropertyNames;
    }

    /**
     * Reads a static array field of the given class via reflection and collects the result of the given getter for each element.
     */
    private static Set<String> readNamesFromStaticField(String className, String fieldName, String getterName) {
        Set<String> names = new HashSet<String>();
        try {
            Class<?> batikEngine = Class.forName(className);
            Field batikPropertyNamesField = batikEngine.getField(fieldName);
            // The field is read as a static field, which is why the instance argument is null. It
            // must hold an array whose elements each have the named public getter.
            Object[] managers = (Object[])batikPropertyNamesField.get(null);
            for (Object manager : managers) {
                String batikPropertyName = (String)manager.getClass().getMethod(getterName).invoke(manager);
                names.add(batikPropertyName);
            }
        } catch (ClassNotFoundException | IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException | InvocationTargetException | NoSuchMethodException e) {
            // do not read / ignore problems
        }
        return names;
    }

    /**
     * @return An immutable set with the given elements.
     */
    public static <E> Set<E> createImmutableSet(E ... elements) {
        // Duplicate elements collapse into one, and the iteration order is not defined.
        Set<E> set = new HashSet<E>();
        Collections.addAll(set, elements);
        return Collections.unmodifiableSet(set);
    }
}
