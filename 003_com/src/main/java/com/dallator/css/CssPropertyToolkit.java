package com.dallator.css;

import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;

import static com.dallator.css.CssProperty.*;

/**
 * Look up utility class for stylesheet properties.
 * Maintains references to all known properties and can produce
 * those by looking up the property name.
 */
public class CssPropertyToolkit {

    /**
     * Cached set of unknown properties found in the stylesheet.
     */
    private static HashSet<String> unknownProperties = new HashSet<String>();

    /**
     * A mapping of properties that are handled purely as aliases.
     * A property maps to another CssProperty when synonyms are to
     * be resolved. Built when the class is initialized.
     */
    private static final EnumMap<CssProperty, CssProperty> aliasMap =
            buildAliasMap();
    /**
     * Name of the one entry that buildNameMap adds on top of the enum names.
     */
    private static final String roPriorityName = "ro-priority";
    /**
     * A precompiled hashtable with properties to facilitate name
     * lookup of CSS properties. Built when the class is initialized.
     */
    private static final HashMap<String, CssProperty> propertyByName =
            buildNameMap();

    /**
     * Parse a property from a PropertyInterface.
     *
     * @param property the PropertyInterface to be parsed
     * @return a CSSProperty according to the specified PropertyInterface
     */
    public static CssProperty parse(PropertyInterface property) {
        // A NonOMProperty already carries its enum value, so it skips the name lookup and the
        // unknown-property recording.
        if (property instanceof NonOMProperty) {
            return ((NonOMProperty) property).getProperty();
        }
        return parse(property.getName());
    }

    /**
     * Return the matching CSSProperty for the given name.
     * Performs case-sensitive match without applying alias mappings.
     * This works like calling parse("propertyName", true, false) .
     *
     * @param propertyName the name of the property to be parsed.
     * @return a CSSProperty according to the specified name,
     * or null if name not found in list of building blocks
     * @see #parse(String, boolean, boolean)
     */
    public static CssProperty parse(String propertyName) {
        return parse(propertyName, true, false);
    }

    /**
     * Return the matching CSSProperty for the given name.
     * Performs match without applying alias mappings.
     * This works like calling parse("propertyName", caseSensitive, false) .
     *
     * @param propertyName the name of the property to be parsed.
     * @param caseSensitive whether the name is matched case-sensitively; otherwise it is lower-cased first
     * @return a CSSProperty according to the specified name,
     * or null if name not found in list of building blocks
     * @see #parse(String, boolean, boolean)
     */
    public static CssProperty parse(String propertyName, boolean caseSensitive) {
        return parse(propertyName, caseSensitive, false);
    }

    /**
     * Return the matching CSSProperty for the given name.
     *
     * @param propertyName the name of the property to be parsed.
     * @param caseSensitive  whether the name is matched case-sensitively; otherwise it is lower-cased first
     * @param resolveAliases resolveAliases enables the resolution of dual mappings.
     * @return a CSSProperty according to the specified name,
     * or null if name not found in list of building blocks
     */
    public static CssProperty parse(String propertyName,
                                             boolean caseSensitive, boolean resolveAliases) {
        if (!caseSensitive) {
            // Lower-casing uses the default locale, so it can differ on some locales. Passing null
            // here throws a NullPointerException.
            propertyName = propertyName.toLowerCase();
        }
        CssProperty retval = propertyByName.get(propertyName);
        // Known names never go into the unknown set, even when they are resolved to an alias.
        if (retval != null) {
            if (resolveAliases) {
                // deal with aliases here
                retval = resolveAlias(retval);
            }
            return retval;
        }
        final int propertyLength = propertyName.length();
        // Names starting with "--" and longer than two characters are custom properties, so they
        // are not recorded as unknown. A name of exactly "--" is still recorded.
        if(propertyLength<= 2 || !(propertyName.charAt(1) == '-' && propertyName.charAt(0) == '-') ) {
            //we have no idea what this property is, so add to cache for diagnosis
            CssPropertyToolkit.unknownProperties.add(propertyName);
        }

        // Callers must handle null for any name that does not match, including custom properties.
        return null;
    }

    /**
     * Returns its argument unchanged when no alias is mapped. Only one step is taken, so a chain
     * of aliases would not be followed.
     */
    private static CssProperty resolveAlias(
            CssProperty retval) {
        CssProperty alias = aliasMap.get(retval);
        retval = (alias != null) ? alias : retval;
        return retval;
    }

    /**
     * Each enum constant is keyed by its toString value, so that value must be the CSS property
     * name. The later put for roPriorityName wins if that key already exists.
     */
    private static HashMap<String, CssProperty> buildNameMap() {
        final HashMap<String, CssProperty> propertyByName = new HashMap<String, CssProperty>();
        for (CssProperty basic : CssProperty.values()) {
            propertyByName.put(basic.toString(), basic);
        }
        propertyByName.put(roPriorityName, RO_PRIORITY);
        return propertyByName;
    }

    /**
     * Maps each prefixed or legacy property onto its standard equivalent. Each key is mapped only
     * once, but a target may have several keys, as with PADDING_INLINE_START and COLUMN_GAP.
     */
    private static EnumMap<CssProperty, CssProperty> buildAliasMap() {
        final EnumMap<CssProperty, CssProperty> aliasMap = new EnumMap<CssProperty, CssProperty>(CssProperty.class);
        aliasMap.put(RO_TRANSFORM, TRANSFORM);
        aliasMap.put(RO_TRANSFORM_ORIGIN, TRANSFORM_ORIGIN);

        aliasMap.put(RO_COLUMNS, COLUMNS);
        aliasMap.put(RO_COLUMN_WIDTH, COLUMN_WIDTH);
        aliasMap.put(RO_COLUMN_COUNT, COLUMN_COUNT);
        aliasMap.put(RO_COLUMN_GAP, COLUMN_GAP);
        aliasMap.put(RO_COLUMN_RULE_COLOR, COLUMN_RULE_COLOR);
        aliasMap.put(RO_COLUMN_RULE, COLUMN_RULE);
        aliasMap.put(RO_COLUMN_RULE_STYLE, COLUMN_RULE_STYLE);
        aliasMap.put(RO_COLUMN_RULE_WIDTH, COLUMN_RULE_WIDTH);
        aliasMap.put(RO_COLUMN_SPAN, COLUMN_SPAN);
        aliasMap.put(RO_COLUMN_FILL, COLUMN_FILL);

        aliasMap.put(RO_TEXT_ALIGN_LAST, TEXT_ALIGN_LAST);

        aliasMap.put(RO_ALIGN_CONTENT, ALIGN_CONTENT);

        // Logical properties
        aliasMap.put(RO_OFFSET_BLOCK_START, INSET_BLOCK_START);
        // The offset properties resolve to the inset properties, not to a property of the same
        // name.
        aliasMap.put(RO_OFFSET_BLOCK_END, INSET_BLOCK_END);
        aliasMap.put(RO_OFFSET_INLINE_START, INSET_INLINE_START);
        aliasMap.put(RO_OFFSET_INLINE_END, INSET_INLINE_END);

        aliasMap.put(RO_MARGIN_BLOCK_START, MARGIN_BLOCK_START);
        aliasMap.put(RO_MARGIN_BLOCK_END, MARGIN_BLOCK_END);
        aliasMap.put(RO_MARGIN_INLINE_START, MARGIN_INLINE_START);
        aliasMap.put(RO_MARGIN_INLINE_END, MARGIN_INLINE_END);

        aliasMap.put(RO_PADDING_BLOCK_START, PADDING_BLOCK_START);
        aliasMap.put(RO_PADDING_BLOCK_END, PADDING_BLOCK_END);
        aliasMap.put(RO_PADDING_INLINE_START, PADDING_INLINE_START);
        aliasMap.put(RO_PADDING_INLINE_END, PADDING_INLINE_END);
        // RO_PADDING_START shares its target with RO_PADDING_INLINE_START.
        aliasMap.put(RO_PADDING_START, PADDING_INLINE_START);

        aliasMap.put(RO_BORDER_BLOCK_START_COLOR, BORDER_BLOCK_START_COLOR);
        aliasMap.put(RO_BORDER_BLOCK_END_COLOR, BORDER_BLOCK_END_COLOR);
        aliasMap.put(RO_BORDER_BLOCK_START_STYLE, BORDER_BLOCK_START_STYLE);
        aliasMap.put(RO_BORDER_BLOCK_END_STYLE, BORDER_BLOCK_END_STYLE);
        aliasMap.put(RO_BORDER_BLOCK_START_WIDTH, BORDER_BLOCK_START_WIDTH);
        aliasMap.put(RO_BORDER_BLOCK_END_WIDTH, BORDER_BLOCK_END_WIDTH);
        aliasMap.put(RO_BORDER_INLINE_START_COLOR, BORDER_INLINE_START_COLOR);
        aliasMap.put(RO_BORDER_INLINE_END_COLOR, BORDER_INLINE_END_COLOR);
        aliasMap.put(RO_BORDER_INLINE_START_STYLE, BORDER_INLINE_START_STYLE);
        aliasMap.put(RO_BORDER_INLINE_END_STYLE, BORDER_INLINE_END_STYLE);
        aliasMap.put(RO_BORDER_INLINE_START_WIDTH, BORDER_INLINE_START_WIDTH);
        aliasMap.put(RO_BORDER_INLINE_END_WIDTH, BORDER_INLINE_END_WIDTH);


        aliasMap.put(RO_BOOKMARK_LEVEL, BOOKMARK_LEVEL);
        aliasMap.put(RO_BOOKMARK_LABEL, BOOKMARK_LABEL);
        aliasMap.put(RO_BOOKMARK_STATE, BOOKMARK_STATE);

        // The bleed width maps onto the bleed property itself.
        aliasMap.put(RO_BLEED_WIDTH, BLEED);

        // The grid gap names are standard aliases but still resolve through this map.
        // GRID_COLUMN_GAP ends up on the same COLUMN_GAP that RO_COLUMN_GAP maps to.
        aliasMap.put(GRID_GAP, GAP);
        aliasMap.put(GRID_COLUMN_GAP, COLUMN_GAP);
        aliasMap.put(GRID_ROW_GAP, ROW_GAP);
        return aliasMap;
    }

    /**
     * Returns the live static set rather than a copy. It is shared by all callers, is not
     * synchronized, and only grows.
     */
    public static HashSet<String> getUnknownProperties() {
        return unknownProperties;
    }
}
