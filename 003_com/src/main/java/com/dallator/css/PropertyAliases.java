package com.dallator.css;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * This class holds the known property aliases, their names etc.
 *
 */
public class PropertyAliases {

    /**
     * Static fields initialize in textual order. roPriorityName is a compile-time constant, so
     * buildPropertyNames can use it regardless of its position.
     */
    private static final EnumMap<CssProperty, CssProperty> aliasMap = buildAliasMap();

    private static final String roPriorityName = "ro-priority";

    private static final HashMap<String, CssProperty> propertiesByName = buildPropertyNames();

    /**
     * Keys are the enum's toString values, not lower-cased. A case-insensitive lookup therefore
     * only finds names whose toString is already lower case.
     */
    private static HashMap<String, CssProperty> buildPropertyNames() {
        HashMap<String, CssProperty> map = new HashMap<String, CssProperty>();

        CssProperty[] values = CssProperty.values();
        for (CssProperty cssProperty : values) {
            final String enumName = cssProperty.toString();

            // A later constant with the same toString overwrites the earlier entry without any
            // check.
            map.put(enumName, cssProperty);
        }
        // Adds a second key, so RO_PRIORITY is reachable both by its toString and by
        // "ro-priority".
        map.put(roPriorityName, CssProperty.RO_PRIORITY);
        return map;
    }

    private static EnumMap<CssProperty, CssProperty> buildAliasMap() {
        // Maps alias to target. No target is itself a key, so resolveAlias needs only one lookup.
        // Several aliases may share a target, e.g. RO_PADDING_INLINE_START and RO_PADDING_START
        // both map to PADDING_INLINE_START.
        EnumMap<CssProperty, CssProperty> map = new EnumMap<CssProperty, CssProperty>(CssProperty.class);

        // BEGIN alias mapping

        map.put(CssProperty.RO_TRANSFORM, CssProperty.TRANSFORM);
        // The first entry above maps RO_TRANSFORM to TRANSFORM.
        map.put(CssProperty.RO_TRANSFORM_ORIGIN, CssProperty.TRANSFORM_ORIGIN);

        map.put(CssProperty.RO_COLUMNS, CssProperty.COLUMNS);
        map.put(CssProperty.RO_COLUMN_WIDTH, CssProperty.COLUMN_WIDTH);
        map.put(CssProperty.RO_COLUMN_COUNT, CssProperty.COLUMN_COUNT);
        map.put(CssProperty.RO_COLUMN_GAP, CssProperty.COLUMN_GAP);
        map.put(CssProperty.RO_COLUMN_RULE_COLOR, CssProperty.COLUMN_RULE_COLOR);
        map.put(CssProperty.RO_COLUMN_RULE, CssProperty.COLUMN_RULE);
        map.put(CssProperty.RO_COLUMN_RULE_STYLE, CssProperty.COLUMN_RULE_STYLE);
        map.put(CssProperty.RO_COLUMN_RULE_WIDTH, CssProperty.COLUMN_RULE_WIDTH);
        map.put(CssProperty.RO_COLUMN_SPAN, CssProperty.COLUMN_SPAN);
        map.put(CssProperty.RO_COLUMN_FILL, CssProperty.COLUMN_FILL);

        map.put(CssProperty.RO_TEXT_ALIGN_LAST, CssProperty.TEXT_ALIGN_LAST);

        map.put(CssProperty.RO_ALIGN_CONTENT, CssProperty.ALIGN_CONTENT);

        // The "offset" aliases resolve to the "inset" properties, so alias and target names
        // differ.
        map.put(CssProperty.RO_OFFSET_BLOCK_START, CssProperty.INSET_BLOCK_START);
        map.put(CssProperty.RO_OFFSET_BLOCK_END, CssProperty.INSET_BLOCK_END);
        map.put(CssProperty.RO_OFFSET_INLINE_START, CssProperty.INSET_INLINE_START);
        map.put(CssProperty.RO_OFFSET_INLINE_END, CssProperty.INSET_INLINE_END);

        map.put(CssProperty.RO_MARGIN_BLOCK_START, CssProperty.MARGIN_BLOCK_START);
        map.put(CssProperty.RO_MARGIN_BLOCK_END, CssProperty.MARGIN_BLOCK_END);
        map.put(CssProperty.RO_MARGIN_INLINE_START, CssProperty.MARGIN_INLINE_START);
        map.put(CssProperty.RO_MARGIN_INLINE_END, CssProperty.MARGIN_INLINE_END);

        map.put(CssProperty.RO_PADDING_BLOCK_START, CssProperty.PADDING_BLOCK_START);
        map.put(CssProperty.RO_PADDING_BLOCK_END, CssProperty.PADDING_BLOCK_END);
        map.put(CssProperty.RO_PADDING_INLINE_START, CssProperty.PADDING_INLINE_START);
        map.put(CssProperty.RO_PADDING_INLINE_END, CssProperty.PADDING_INLINE_END);
        map.put(CssProperty.RO_PADDING_START, CssProperty.PADDING_INLINE_START);

        map.put(CssProperty.RO_BORDER_BLOCK_START_COLOR, CssProperty.BORDER_BLOCK_START_COLOR);
        map.put(CssProperty.RO_BORDER_BLOCK_END_COLOR, CssProperty.BORDER_BLOCK_END_COLOR);
        map.put(CssProperty.RO_BORDER_BLOCK_START_STYLE, CssProperty.BORDER_BLOCK_START_STYLE);
        map.put(CssProperty.RO_BORDER_BLOCK_END_STYLE, CssProperty.BORDER_BLOCK_END_STYLE);
        map.put(CssProperty.RO_BORDER_BLOCK_START_WIDTH, CssProperty.BORDER_BLOCK_START_WIDTH);
        map.put(CssProperty.RO_BORDER_BLOCK_END_WIDTH, CssProperty.BORDER_BLOCK_END_WIDTH);
        map.put(CssProperty.RO_BORDER_INLINE_START_COLOR, CssProperty.BORDER_INLINE_START_COLOR);
        map.put(CssProperty.RO_BORDER_INLINE_END_COLOR, CssProperty.BORDER_INLINE_END_COLOR);
        map.put(CssProperty.RO_BORDER_INLINE_START_STYLE, CssProperty.BORDER_INLINE_START_STYLE);
        map.put(CssProperty.RO_BORDER_INLINE_END_STYLE, CssProperty.BORDER_INLINE_END_STYLE);
        map.put(CssProperty.RO_BORDER_INLINE_START_WIDTH, CssProperty.BORDER_INLINE_START_WIDTH);
        map.put(CssProperty.RO_BORDER_INLINE_END_WIDTH, CssProperty.BORDER_INLINE_END_WIDTH);

        map.put(CssProperty.RO_BOOKMARK_LEVEL, CssProperty.BOOKMARK_LEVEL);
        map.put(CssProperty.RO_BOOKMARK_LABEL, CssProperty.BOOKMARK_LABEL);
        map.put(CssProperty.RO_BOOKMARK_STATE, CssProperty.BOOKMARK_STATE);

        // The width alias resolves to BLEED, not to a width property.
        map.put(CssProperty.RO_BLEED_WIDTH, CssProperty.BLEED);

        // Grid
        map.put(CssProperty.GRID_GAP, CssProperty.GAP);
        // GRID_GAP, on the unnumbered line above, maps to GAP. GRID_COLUMN_GAP shares its target
        // COLUMN_GAP with RO_COLUMN_GAP.
        map.put(CssProperty.GRID_COLUMN_GAP, CssProperty.COLUMN_GAP);
        map.put(CssProperty.GRID_ROW_GAP, CssProperty.ROW_GAP);

        // END alias mapping

        return map;
    }

    /**
     * Looks through the list of known properties and returns the property with the given name. The name is matched
     * case sensitively and aliases are not resolved. If no property is known with the given name, then null is
     * returned.
     *
     * @param name the property name
     * @return the property with the given name or null
     */
    public static CssProperty propertyByName(String name) {
        // Case-sensitive and without alias resolution, so an alias name returns the alias itself.
        return findPropertyResolved(name, true, false);
    }

    public static CssProperty findProperty(String name, boolean caseSensitive) {
        return findPropertyResolved(name, caseSensitive, false);
    }

    public static CssProperty findPropertyResolved(String name, boolean caseSensitive, boolean resolveAlias) {
        // With caseSensitive false a null name throws NullPointerException. With true,
        // HashMap.get(null) returns null.
        if (!caseSensitive) {
            name = name.toLowerCase();
        }
        CssProperty hit = propertiesByName.get(name);
        if (hit != null) {
            // Aliases are resolved only after a name hit. Unknown names return null whatever
            // resolveAlias is.
            if (resolveAlias) {
                hit = resolveAlias(hit);
            }
            return hit;
        } else {
            return null;
        }
    }

    public static boolean hasProperty(String name) {
        // Always case-sensitive and never resolves aliases.
        return propertiesByName.containsKey(name);
    }

    /**
     * This method looks if the given parameter represents an alias to an other property. If the parameter is an alias
     * then the corresponding alias target is returned. In all other (non-alias) cases the given value itself is
     * returned.
     *
     * @param property
     * @return the non-alias property that this property refers to via aliasing or the given property if the property is
     * no alias.
     */
    public static CssProperty resolveAlias(CssProperty property) {
        // EnumMap.get(null) returns null, so a null argument is returned unchanged.
        CssProperty candidate = aliasMap.get(property);
        return candidate != null ? candidate : property;
    }
}
