package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.NonOMProperty;

import java.util.TreeSet;

/**
 * Short hand processor for 'all' property. The value is applied to all
 * possible properties.
 */
public class AllShortHandProcessor {

	/** All possible properties that might be applied */
	private static final CssProperty[] properties;
	static {
        // The TreeSet sorts the properties and removes duplicates, so the resulting array has a
        // fixed order.
        final TreeSet<CssProperty> propertyNames = new TreeSet<CssProperty>(CssData.getPropertyNamesDefaultStyle());
        propertyNames.remove(CssProperty.DIRECTION); // The property can not be adjusted by 'all' property.
        propertyNames.remove(CssProperty.UNICODE_BIDI); 
        // Properties whose names start with '-' are internal and are not reset by 'all'.
        propertyNames.removeIf(p -> p.toString().startsWith("-")); // Remove internal properties.
        CssProperty[] properties_temp = new CssProperty[propertyNames.size()];
        int i = 0;
        for (final CssProperty cssProperty : propertyNames) {
            properties_temp[i++] = cssProperty;
        }
        properties = properties_temp;
    }

	private AllShortHandProcessor() {
	}

    /**
	 * Resolves the 'all' property short hand.
	 * 
	 * @param prop
	 *            The property to be resolved.
	 * @return The resolved properties,
	 */
	public static final NonOMProperty[] resolveShortHandProperty(final NonOMProperty prop) {
		// Every listed property receives a copy of the 'all' value.
		return DuplicatingShortHandProcessor.duplicateValue(prop, properties);
	}
}
