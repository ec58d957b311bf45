/*
 * Base for shorthands that expand into a fixed, ordered list of longhand names. Subclasses
 * implement expandProperty, returning one slot per name or null when the value cannot be expanded.
 * resolveShortHandProperty then fills each slot still null from the DEFAULT_STYLE declaration of
 * that name. A slot stays null if no default exists, and a null array is passed through unchanged.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

abstract class AbstractShortHandProcessor extends ShortHandProcessor {

	/**
	 * The order here sets the index of each slot in an expanded array.
	 */
	final String[] propertyNames;

	AbstractShortHandProcessor(String name, String[] propertyNames) {
		super(name);
		this.propertyNames = propertyNames;
	}

	String[] getPropertyNames() {
		return propertyNames;
	}

	abstract NonOMProperty[] expandProperty(NonOMProperty property);

	public final NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		NonOMProperty[] expandedProperties = expandProperty(property);
		if (expandedProperties != null) {
			// Slot i must belong to propertyNames[i], because defaults are looked up by that
			// index.
			assert expandedProperties.length == propertyNames.length;
			for (int i = expandedProperties.length - 1; i >= 0; i--) {
				if (expandedProperties[i] == null) {
					PropertyInterface defaultPropertyDeclaration = ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE.getPropertyDeclarationRaw(propertyNames[i]);
					if (defaultPropertyDeclaration != null) {
						expandedProperties[i] = new NonOMProperty(defaultPropertyDeclaration);
					}
				}
			}
		}
		return expandedProperties;
	}

}
