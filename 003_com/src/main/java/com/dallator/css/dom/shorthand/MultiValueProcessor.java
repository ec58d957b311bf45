package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

/**
 * Shorthand processor for properties with multiple values, so all longhands are assigned in their order of declaration. This processor only handles
 * the matching number of values, but no replication of single values.
 */
public class MultiValueProcessor extends ShorthandProperty {

	MultiValueProcessor(CssProperty shorthand) {
		super(shorthand);
	}

	/**
	 * Apply values for a shorthand value that is not a value list.
	 * 
	 * <p>
	 * This behavior can be overridden to implement custom defaulting.
	 * 
	 * @param context Context holding the shorthand value and receiving the longhand values
	 */
	protected void applyDefaults(ShorthandContext context) {
		UniformProperty.applyToAll(context);
	}

	/**
	 * A single non-list value goes to applyDefaults, which by default copies it to every longhand.
	 * A list with more items than there are longhands is invalid.
	 */
	@Override
	void setInitialValues(ShorthandContext context) {
		CssValueExt value = context.value;
		if (!value.isValueList()) {
			applyDefaults(context);
			return;
		}
		if (value.getItemCount() > subProperties.length) {
			context.markInvalid();
			return;
		}
		
		for (int i = 0; i < context.values.length; i++) {
			context.values[i] = context.factory.createValue(value.getItemAt(i), context.longhands[i]);
		}
	}

	/**
	 * Serialize longhand values in order of declaration.
	 */	
	@Override
	String serialize(Map<CssProperty, String> value) {
		// Identical longhands collapse to one value, and no value is dropped as initial.
		return serializeLonghands(this, value, false, false);
	}

}
