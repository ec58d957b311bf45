/*
 * Base for styles that set one text attribute on an AttributedString. Subclasses supply the
 * attribute and its value, and may override isEnabled to stop the value being written. The
 * whole-string apply writes the value only when the style is enabled, while the whole-string
 * remove sets the attribute to null.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;

public abstract class AbstractTextStyle implements TextStyle {
	
	protected abstract Object getValue();
	protected abstract Attribute getAttribute();
	
	/**
	 * Defaults to true; the color styles override it so that null or fully transparent colors are
	 * skipped.
	 */
	protected boolean isEnabled() {
		return true;
	}
	
	@Override
	public void apply(AttributedString output) {
		if (isEnabled()) {
			output.addAttribute(getAttribute(), getValue());
		}
	}
	
	@Override
	public void remove(AttributedString string, int start, int end) {
		if (isEnabled()) {
			string.addAttribute(getAttribute(), getValue(), start, end);
		}
		
	}
	
	/**
	 * Sets the attribute to null over the whole string even when the style is disabled.
	 */
	@Override
	public void remove(AttributedString string) {
		string.addAttribute(getAttribute(), null);
	}
	@Override
	public void apply(AttributedString string, int start, int end) {
		string.addAttribute(getAttribute(), null, start, end);
	}
}
