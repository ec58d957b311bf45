/*
 * Maps a length-valued trait (a number plus a CSS unit) between parsed CSS values and an element's
 * attribute or inline style. Reading turns a primitive length or percentage into a
 * LengthTraitValue. Writing goes through setValue, which hands the value and unit to one reused
 * SetterEditOperation. That operation writes either the style form or the attribute form, removes
 * the other, and formats the number according to valueSetMethod. attributeUnit decides whether
 * attribute values are stored as bare numbers converted to that unit or carry their own unit
 * suffix.
 */
package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.css.CSSToolkit;

public class LengthTraitHandler extends AbstractTraitHandler {
	//assigns predefined value set methods
	public static final short SET_FLOAT_VALUE = 0x0000;
	public static final short SET_ROUNDED_VALUE = 0x0001;
	public static final short SET_CEILED_VALUE = 0x0002;
	public static final short SET_FLOORED_VALUE = 0x0003;

	// unit codes: 0 = unknown, 2 = percentage, 5 = pixels
	private short attributeUnit = 5;
	/**
	 * Created lazily on the first write and reused for every later one, so its value and unit are
	 * overwritten on each call.
	 */
	private SetterEditOperation editOperation;
	private short valueSetMethod = SET_FLOAT_VALUE;

	public LengthTraitHandler(XMLEditorKit editorKit, AttributeFormatDescriptor attributeFormatDescriptor,
							 StyleFormatDescriptor styleFormatDescriptor, short referenceMode) {
		super(editorKit, attributeFormatDescriptor, styleFormatDescriptor, referenceMode);
	}

	public LengthTraitHandler(XMLEditorKit editorKit, String attributeName, String styleName, short referenceMode) {
		super(editorKit, attributeName, styleName, referenceMode);
	}

	/**
	 * An identity check against the shared undefined marker yields an undefined trait value. Any
	 * primitive length or percentage keeps its own unit, so 12pt stays value 12 with the points
	 * unit. Every other value type gives null.
	 */
	protected TraitValue createTraitValue(CSSValueImpl value) {
		if (value == CSSVALUE_UNDEFINED) {
			return new LengthTraitValue();
		} else if (value.isPrimitiveValue() && (value.isRelativeLengthOrPercentage() || value.isAbsoluteLength())) {
			short unit = value.getPrimitiveType();
			float floatValue = value.getFloatValue(unit);  
			return new LengthTraitValue(floatValue, unit);
		}

		return null;
	}

	protected CSSValueImpl getAttributeValueInternal(String attributeValue) {
		// Plain numbers such as "10" get the attribute unit appended before parsing, so with
		// pixels they are read as 10px; percentages are parsed as written.
		if (!attributeValue.endsWith("%")) {
			attributeValue += CSSToolkit.getUnitString(attributeUnit);
		}
		CSSValueImpl cssValue = getCSSValue(attributeValue);
		if (cssValue != null) {
			return cssValue;
		} else {
			return null;
		}
	}

	/**
	 * null clears both attribute and style, an undefined value leaves the element untouched, and
	 * trait values of other types are ignored.
	 */
	public void setValue(TraitValue traitValue) {
		if (traitValue == null) {
			removeAttributeValue();
			removeStyleValue();
		} else if (traitValue.isUndefined()) {
			// nothing to do
		} else if (traitValue instanceof LengthTraitValue) {
			LengthTraitValue litv = (LengthTraitValue) traitValue;
			setValue(litv.getValue(), litv.getUnit());
		}
	}

	public void setValue(float value, String unitString) {
		// only the unit string is checked
		if (unitString == null) {
			// A null unit removes both representations, whatever the number is.
			removeAttributeValue();
			removeStyleValue();
		} else {
			short unit = CSSToolkit.getUnitShort(unitString);
			setValue(value, unit);
		}
	}

	public void setValue(float value, short unit) {
		// Unit 0 marks an undefined length, so such calls write nothing and leave existing values
		// in place.
		if (unit != 0) {
			if (editOperation == null) {
				editOperation = new SetterEditOperation(editorKit);
			}

			// Value and unit must be set before performEditOperation, which reads them from the
			// operation's fields.
			editOperation.setValue(value);
			editOperation.setUnit(unit);
			editOperation.performEditOperation();
		}
	}

	private boolean isRelativeUnit(short unit) {
		return unit == 2;
	}

	private boolean hasAttributeUnit() {
		return attributeUnit != 0;
	}

	public void setElements(ElementList elements) {
		elementsList = new DefaultElementList(elements);
	}

	public void setFormatProvider(FormatProvider formatProvider) {
		this.formatProvider = formatProvider;
	}

	public void setFormatting(FormattingOperation formatting) {
		this.formatting = formatting;
	}

	public void setAttributeUnit(short attributeUnit) {
		// This assignment changes only the parameter, so a percentage request stores 0 in the
		// field and attribute values then keep their unit suffix instead of being converted.
		if (attributeUnit == 2) {
			attributeUnit = 0;
		}
		this.attributeUnit = attributeUnit;
	}

	public short getAttributeUnit() {
		return attributeUnit;
	}

	/**
	 * Set the method through which generation of the value takes place:
	 * float value, rounded, ceiled or floored.
	 * @param method one of the SET_*_VALUE constants
	 */
	public void setValueSetMethod(short method) {
		valueSetMethod = method;
 	}

	/**
	 * Writes the current value and unit into the element, in the form chosen by the enclosing
	 * handler's descriptors and style preference.
	 */
	private class SetterEditOperation extends EditOperation {
		private float value;
		private short unit = 0;

		public SetterEditOperation(XMLEditorKit editorKit) {
			super(editorKit);
		}

		public void performEditOperation() {
			// Without a formatting operation there is nothing to apply a format to, so the write
			// is skipped silently.
			if (formatting == null) {
				return;
			}

			// Style wins when it is preferred or when no attribute descriptor exists, and the
			// attribute branch covers the remaining cases. With neither descriptor nothing is
			// written. The other representation is removed so that only one of them holds the
			// length.
			if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
				// give priority to style definition
				applyStyleFormat(value, unit);
				removeAttributeValue();
			} else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
				applyAttributeFormat(value, unit);
				removeStyleValue();
			}
		}

		public void setValue(float value) {
			this.value = value;
		}

		public void setUnit(short unit) {
			this.unit = unit;
		}

		private void applyAttributeFormat(float value, short unit) {
			String attributeValue;
			// Percentages, and handlers without an attribute unit, write the number plus its unit,
			// so 50% becomes "50.0%" under SET_FLOAT_VALUE. Otherwise the value is converted to
			// attributeUnit and written bare.
			if (isRelativeUnit(unit) || !hasAttributeUnit()) {
				attributeValue = formatNumber(value) + CSSToolkit.getUnitString(unit);
			} else {
				if (unit != attributeUnit) {
					// convert value
					value = CSSUnitConversion.convertUnit(value, unit, attributeUnit);
				}
				attributeValue = formatNumber(value);
			}

			// performOperation on the enclosing handler applies the format just placed on the
			// shared formatting object, so the two steps must run in this order.
			formatting.setFormat(attributeDescriptor.getFormat(attributeValue));
			LengthTraitHandler.this.performOperation();
		}

		private void applyStyleFormat(float value, short unit) {
			formatting.setFormat(styleDescriptor.getFormat(formatNumber(value) + CSSToolkit.getUnitString(unit)));
			LengthTraitHandler.this.performOperation();
		}

		/**
		 * For 12.5, rounded gives "13", ceiled "13", floored "12" and float "12.5". For -1.5,
		 * ceiled gives "-1" and floored "-2". Unknown method codes fall back to the float form.
		 */
		private String formatNumber(float number) {
			switch (valueSetMethod) {
				case SET_ROUNDED_VALUE :
					return Integer.toString(Math.round(number));
				case SET_CEILED_VALUE :
					return Integer.toString((int)Math.ceil(number));
				case SET_FLOORED_VALUE :
					return Integer.toString((int)Math.floor(number));
				case SET_FLOAT_VALUE :
				default :
					return Float.toString(number);
			}
		}
	}

	public class LengthTraitValue extends TraitValue {
		float value;
		short unit;
		String cachedUnitString;

		/**
		 * Unit 0 makes this value undefined, so callers should not rely on the stored number.
		 */
		LengthTraitValue() {
			value = -32768.0F;
			unit = 0;
		}

		LengthTraitValue(float value, short unit) {
			this.value = value;
			this.unit = unit;
		}

		public float getValue() {
			return value;
		}

		public short getUnit() {
			return unit;
		}

		public String getUnitString() {
			// Computed once and cached; undefined values report an empty unit string.
			if (cachedUnitString == null) {
				if (!isUndefined()) {
					cachedUnitString = CSSToolkit.getUnitString(unit);
				} else {
					cachedUnitString = "";
				}
			}
			return cachedUnitString;
		}

		public boolean isRelative() {
			return unit == 2;
		}

		public boolean isUndefined() {
			return unit == 0;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("LengthTraitValue[");
			sb.append(hashCode());
			sb.append("] ");
			if (isUndefined()) {
				sb.append("undefined");
			} else {
				sb.append(getValue());
				sb.append(getUnitString());
			}
			return sb.toString();
		}
	}
}
