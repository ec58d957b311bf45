/*
 * Matches boxes by one computed CSS property. With a null value, any present value matches;
 * otherwise the value's CSS text must equal it exactly.
 */
package com.dallator.xml.core.view.css.groups;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.css.CSSValue;

public class PropertyGroup extends AbstractGroup {

	private String
	propertyName = null,
		value = null;
	
	public PropertyGroup(ViewRoot owner, String propertyName, String value) {
		// Registers with the ViewRoot's box list manager before the fields are set.
		super(owner);
		this.propertyName = propertyName;
		this.value = value;
	}

	/**
	 * Not registered with any manager.
	 */
	public PropertyGroup(String propertyName, String value) {
		super();
		this.propertyName = propertyName;
		this.value = value;
	}

	public String getPropertyName() {
		return propertyName;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public boolean matches(Box boxView) {
		CSSValue value = ((BoxView) boxView).getComputedStyle().getPropertyCSSValueSimple(propertyName);
		if (this.value == null) {
			return value != null;
		} else {
			// Example: for value "block", CSS text "block" matches but "inline" does not.
			return value != null && this.value.equals(value.getCssText());
		}
	}

	
}
