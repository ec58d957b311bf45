/*
 * Fixed key and value style: the pair given to the constructor is returned unchanged, so each
 * apply or clear writes the same key.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedCharacterIterator;

public class AttributeStyle extends AbstractStyle {

    final AttributedCharacterIterator.Attribute key;
    final Object value;

    public AttributeStyle(AttributedCharacterIterator.Attribute key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
	protected final AttributedCharacterIterator.Attribute getKey() {
        return this.key;
    }

    @Override
	protected final Object getValue() {
        return this.value;
    }
}
