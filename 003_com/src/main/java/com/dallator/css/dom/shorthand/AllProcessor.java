/*
 * Expands the all shorthand by handing the whole context to UniformProperty.applyToAll, over a
 * longhand list built once when the class loads. serialize returns an empty string for any map.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;
import java.util.TreeSet;

public class AllProcessor extends ShorthandProcessor {

    public AllProcessor() {
        super(CssProperty.ALL);
    }

    private static final CssProperty[] allLonghands;

    static {
        // The TreeSet copy keeps the removals below away from the validator's own collection, and
        // gives the array in the set's natural ordering.
        TreeSet<CssProperty> abbr = new TreeSet<CssProperty>(CssPropertyValidator.getStrictProperties());
        abbr.remove(CssProperty.DIRECTION);
        abbr.remove(CssProperty.UNICODE_BIDI);
        // Vendor-prefixed properties are recognised by a name that starts with a hyphen.
        abbr.removeIf(prop -> prop.toString().startsWith("-"));

        CssProperty[] longhands = new CssProperty[abbr.size()];
        int i = 0;
        for (final CssProperty cssProperty : abbr) {
            longhands[i++] = cssProperty;
        }

        allLonghands = longhands;
    }

    @Override
    public CssProperty[] getLonghands() {
        return allLonghands;
    }

    @Override
    protected void applyValues(ShorthandContext context) {
		UniformProperty.applyToAll(context);
    }

	@Override
	String serialize(Map<CssProperty, String> values) {
		return "";
	}

}
