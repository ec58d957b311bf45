/*
 * Text style with an attribute and value fixed at construction. It is always enabled, so the
 * inherited methods write exactly that pair; the highlight styles use it for their marker and
 * color.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedCharacterIterator.Attribute;

public class AttributeValueStyle extends AbstractTextStyle {
	
	final Attribute attribute;
	final Object    value;
	
	public AttributeValueStyle(Attribute attribute, Object value) {
		this.attribute = attribute;
		this.value     = value;
	}
	
	@Override
	protected final Attribute getAttribute() {
		return attribute;
	}
	@Override
	protected final Object getValue() {
		return value;
	}
}
