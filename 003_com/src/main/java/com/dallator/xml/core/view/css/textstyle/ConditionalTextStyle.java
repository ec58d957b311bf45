/*
 * Text style whose value is always null and which is enabled only while another style reports that
 * it is enabled; ColorTextStyle uses it to tie decoration colors to the foreground color.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedCharacterIterator.Attribute;

public class ConditionalTextStyle extends AbstractTextStyle {
	
	private final Attribute attribute;
	private final AbstractTextStyle enabler;
	
	public ConditionalTextStyle(Attribute attribute, AbstractTextStyle enabler) {
		this.attribute = attribute;
		this.enabler   = enabler;
	}
	
	@Override
	protected Attribute getAttribute() {
		return attribute;
	}
	
	@Override
	protected Object getValue() {
		return null;
	}
	
	@Override
	protected boolean isEnabled() {
		// Checked on every call, so it follows the enabler's current state.
		return enabler.isEnabled();
	}
}
