/*
 * Maps a free-text trait between parsed CSS string values and an element's attribute or inline
 * style. Attribute text is quoted before parsing so it is read as a CSS string, and
 * createTraitValue keeps only string values. setValue writes to the style or the attribute
 * according to the available descriptors and preferStyle, removing the other. getAllowedValues
 * builds a choice list from the same descriptors.
 */
package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;

public class StringTraitHandler extends AbstractTraitHandler {
	public StringTraitHandler(XMLEditorKit editorKit, AttributeFormatDescriptor attributeFormatDescriptor,
							  StyleFormatDescriptor styleFormatDescriptor, short referenceMode) {
		super(editorKit, attributeFormatDescriptor, styleFormatDescriptor, referenceMode);
	}

	public StringTraitHandler(XMLEditorKit editorKit, String attributeName, String styleName, short referenceMode) {
		super(editorKit, attributeName, styleName, referenceMode);
	}

	protected CSSValueImpl getAttributeValueInternal(String attributeValue) {
		// Quoting turns left into "left", so the base parser sees a CSS string literal, which
		// createTraitValue accepts.
		return super.getAttributeValueInternal("\"" + attributeValue + "\"");
	}

	protected TraitValue createTraitValue(CSSValueImpl value) {
		// An identity check against the undefined marker gives an undefined trait value;
		// non-string CSS values give null.
		if (value == CSSVALUE_UNDEFINED) {
			return new StringTraitValue();
		} else if (value.isString()) {
			return new StringTraitValue(value.getStringValue());
		} else {
			return null;
		}
	}

	public void setValue(TraitValue traitValue) {
		// null clears both representations, an undefined value changes nothing, and other trait
		// value types are ignored.
		if (traitValue == null) {
			// remove value
			removeStyleValue();
			removeAttributeValue();
		} else if (traitValue.isUndefined()) {
			// nothing to do
		} else if (traitValue instanceof StringTraitValue) {
			setValue(((StringTraitValue) traitValue).getValue());
		}
	}

	public void setValue(String value) {
		if (value == null) {
			removeStyleValue();
			removeAttributeValue();
			return;
		} else {
			// Style is used when it is preferred or when no attribute descriptor exists, and the
			// attribute otherwise. With neither descriptor nothing happens.
			if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
				setStyleValue(value);
				removeAttributeValue();
			} else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
				setAttributeValue(value);
				removeStyleValue();
			}
		}
	}

	protected void setAttributeValue(String value) {
		// The format is set on the shared formatting operation first, then performOperation
		// applies it; the order matters.
		formatting.setFormat(attributeDescriptor.getFormat(value));
		performOperation();
	}

	protected void setStyleValue(String value) {
		formatting.setFormat(styleDescriptor.getFormat(value));
		performOperation();
	}

	/**
	 * The result always starts with an empty entry, so style values {a, b} give {"", a, b}. Style
	 * values are used only when style is preferred. Otherwise attribute values are used if an
	 * attribute descriptor exists, so a handler with only a style descriptor and no style
	 * preference returns just {""}.
	 */
	public String[] getAllowedValues() {
		String[] values = null;

		if (isPreferStyle() && styleDescriptor != null) {
			String[] styleValues = styleDescriptor.getPropertyValues();
			values = new String[styleValues.length + 1];
			values[0] = "";
			for (int i = 1; i < values.length; i++) {
				values[i] = styleValues[i - 1];
			}
		} else if (attributeDescriptor != null) {
			String[] attrValues = attributeDescriptor.getAttributeValues();
			values = new String[attrValues.length + 1];
			values[0] = "";
			for (int i = 1; i < values.length; i++) {
				values[i] = attrValues[i - 1];
			}
		} else {
			values = new String[] {""};
		}

		return values;
	}

	/**
	 * A null value is the undefined state, produced for the undefined marker.
	 */
	public class StringTraitValue extends TraitValue {
		private String value = null;

		public StringTraitValue() {
			this.value = null;
		}

		public StringTraitValue(String value) {
			this.value = value;
		}

		public boolean isUndefined() {
			return value == null;
		}

		public String getValue() {
			return value;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("StringTraitValue[");
			sb.append(hashCode());
			sb.append("] ");
			if (isUndefined()) {
				sb.append("undefined");
			} else {
				sb.append(getValue());
			}
			return sb.toString();
		}
	}
}
