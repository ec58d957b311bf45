package com.dallator.edf.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.css.CssUtil;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A Trait that has a dimension as its value.
 * <p>
 * The value may be undefined (dimension is undefined, and amount is invalid).
 */
public class LengthTrait
	extends Trait {

	public static final short UNIT_UNDEFINED = 0;
	public static final short UNIT_ABSOLUTE = 1;
	public static final short UNIT_PERCENT = 2;
	public static final short UNIT_RELATIVE = 3;


	private LengthUpdater lengthUpdater;
	private short unit = CSSPrimitiveValue.CSS_PX;
	private short roundingMode = 0;


	public LengthTrait(XMLEditorKit kit, AttributeFormat format, PropertyFormat textFormat, short kind) {
		super(kit, format, textFormat, kind);
	}

	public LengthTrait(XMLEditorKit kit, String formatId, String tag, short kind) {
		super(kit, formatId, tag, kind);
	}

	/**
	 * Returns a length value for the specified CSSValue.
	 *
	 * @param cssValue the CSSValue
	 */
	@Override
	protected Value createValue(CSSValueImpl cssValue) {
	  // The identity check against the shared UNDEFINED_VALUE instance comes first, because that
	  // placeholder is not a length and would otherwise fall through to the null result.
	  if (cssValue==UNDEFINED_VALUE) {
	    return new LengthValue();
	  }
		if (cssValue.isPrimitiveValue()
		    && (cssValue.isRelativeLengthOrPercentage() || cssValue.isAbsoluteLength())) {

			// The amount is read in the value's own unit, so "12pt" yields amount 12 with the
			// point unit and no conversion happens here.
			short unit = cssValue.getPrimitiveType();
			float number = cssValue.getFloatValue(unit);
			return new LengthValue(number, unit);
		}
		// Values that are not lengths or percentages, such as keywords, produce null, which
		// callers treat like a missing common value.
		return null;
	}

	/**
	 * Parses an extended length value into a CSSValue.
	 * <p>
	 * Unless the text ends with a percent sign, the trait's default unit is appended.
	 *
	 * @param text the stringified value specification
	 */
	@Override
	protected CSSValueImpl parseValue(String text) {
		// A text like "12" becomes "12" plus the default unit's suffix before parsing. Percent
		// texts keep their own unit.
		if (!text.endsWith("%")) {
			text += CssUtil.unitSuffix(unit);
		}
		CSSValueImpl cssValue = parseCss(text);
		if (cssValue != null) {
			return cssValue;
		}
		return null;
	}

	/**
	 * Modifies the formatting for the element list to use the specified value.
	 * A <code>null</code> value resets the formats.
	 *
	 * @param value the new value
	 */
	@Override
	public void setValue(Value value) {
		if (value == null) {
			applyFormatValue();
			applyTextValue();
		} else if (!value.isUndefined() && value instanceof LengthValue) {
			LengthValue l = (LengthValue) value;
			setLengthValue(l.getAmount(), l.getUnit());
		}
	}

	public void setLengthText(float amount, String unit) {
		if (unit == null) {
			applyFormatValue();
			applyTextValue();
		} else {
			// An unrecognised unit name is expected to map to CSS_UNKNOWN, which setLengthValue
			// then ignores.
			setLengthValue(amount, CssUtil.unitType(unit));
		}
	}

	public void setLengthValue(float amount, short unit) {
		// CSS_UNKNOWN marks an undefined length, so no edit is made for it.
		if (unit != CSSPrimitiveValue.CSS_UNKNOWN) {
			// The updater is created lazily and reused, so amount and unit persist on it between
			// calls.
			if (lengthUpdater == null) {
				lengthUpdater = new LengthUpdater(kit);
			}
			lengthUpdater.setAmount(amount);
			lengthUpdater.setUnitType(unit);
			lengthUpdater.doEdit();
		}
	}

	private boolean isPercentage(short unit) {
		return unit == CSSPrimitiveValue.CSS_PERCENTAGE;
	}

	private boolean hasUnit() {
		return unit != CSSPrimitiveValue.CSS_UNKNOWN;
	}

	@Override
	public void setElementList(SelectionListModel list) {
		// Unlike the base class, the given list is wrapped in a new DefaultElementList rather than
		// stored as is.
		elementList = new DefaultElementList(list);
	}

	@Override
	public void setFormatContext(FormatFactory context) {
		formatContext = context;
	}

	@Override
	public void setTarget(FormattingOperation target) {
		this.target = target;
	}

	/**
	 * Sets the default unit for this trait, which is used for values that are
	 * written without a unit.
	 * <p>
	 * A percentage unit resets the default unit to none, so that amounts keep
	 * their own unit.
	 *
	 * @param unit the unit type
	 */
	public void setUnit(short unit) {
		// After this, hasUnit() is false, so attribute values are written with their own unit
		// suffix instead of being converted.
		if (unit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			unit = CSSPrimitiveValue.CSS_UNKNOWN;
		}
		this.unit = unit;
	}

	public short getUnit() {
		return unit;
	}

	/**
	 * Sets this trait's rounding mode for length operations
	 * (1: round, 2: ceiling, 3: floor, otherwise no rounding).
	 *
	 * @param mode the new mode
	 */
	public void setRoundingMode(short mode) {
		roundingMode = mode;
	}


	private class LengthUpdater
		extends EditOperation {

		private float amount;
		private short unit = 0;

		public LengthUpdater(XMLEditorKit kit) {
			super(kit);
		}

		/**
		 * Applies given amount and unit to all specified elements.
		 * <p>
		 * The text format is used if the trait is enabled or has no attribute
		 * format; otherwise the attribute format is used.
		 */
		@Override
		public void doEdit() {
			if (target == null) {
				return;
			}
			// The branch conditions mirror resolveValue in Trait, so the source written to is the
			// one that is read first.
			if (textFormat != null && (enabled || format == null)) {
				applyPlain(amount, unit);
				// The other format source is reset to its default, so only one source carries the
				// length afterwards.
				applyFormatValue();
			} else if (format != null && (!enabled || textFormat == null)) {
				applyWithFormat(amount, unit);
				applyTextValue();
			}
		}

		public void setAmount(float amount) {
			this.amount = amount;
		}

		public void setUnitType(short type) {
			unit = type;
		}

		/**
		 * Adds a new length ("amount" + "unit") to the format.
		 *
		 * @param amount the dimension
		 * @param unit the amount's unit
		 */
		private void applyWithFormat(float amount, short unit) {
			String amountString;
			// With no default unit, or for a percentage, the suffix is kept because there is no
			// common unit to convert to.
			if (isPercentage(unit) || !hasUnit()) {
				amountString = formatNumber(amount) + CssUtil.unitSuffix(unit);
			} else {
				// Other units are converted to the trait's default unit and written without a
				// suffix. For example, 1in with a px default becomes 96.
				if (unit != LengthTrait.this.unit) {
					// This converts from the given unit into LengthTrait.this.unit. The parameter
					// shadows the outer field here.
					amount = CSSUnitConversion.convertUnit(amount, unit, LengthTrait.this.unit);
				}
				amountString = formatNumber(amount);
			}
			target.setFormat(format.fromValue(amountString));
			refreshTarget();
		}

		private void applyPlain(float amount, short unit) {
			target.setFormat(textFormat.fromValue(formatNumber(amount) + CssUtil.unitSuffix(unit)));
			refreshTarget();
		}

		private String formatNumber(float value) {
			// Rounding modes 2 and 3 cast to int, so amounts beyond the int range saturate.
			switch (roundingMode) {
				case 1: {
					return Integer.toString(Math.round(value));
				}
				case 2: {
					return Integer.toString((int) Math.ceil(value));
				}
				case 3: {
					return Integer.toString((int) Math.floor(value));
				}
				default: {
					// With no rounding, Float.toString keeps a fraction, so 12 is written as
					// "12.0".
					return Float.toString(value);
				}
			}
		}

	}

	public class LengthValue
		extends Value {

		float amount;
		short unit;
		String cachedText;

		LengthValue() {
			// This sentinel amount is meaningless. Only the unit being CSS_UNKNOWN marks the value
			// as undefined.
			amount = Short.MIN_VALUE;
			unit = CSSPrimitiveValue.CSS_UNKNOWN;
		}

		LengthValue(float value, short unit) {
			amount = value;
			this.unit = unit;
		}

		public float getAmount() {
			return amount;
		}

		public short getUnit() {
			return unit;
		}

		public String getText() {
			// The text holds only the unit suffix, never the amount, and is cached because amount
			// and unit never change after construction.
			if (cachedText == null) {
				if (!isUndefined()) {
					cachedText = CssUtil.unitSuffix(unit);
				} else {
					cachedText = "";
				}
			}
			return cachedText;
		}

		public boolean isPercent() {
			return unit == CSSPrimitiveValue.CSS_PERCENTAGE;
		}

		@Override
		public boolean isUndefined() {
			return unit == CSSPrimitiveValue.CSS_UNKNOWN;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer("LengthTraitValue[");
			buffer.append(hashCode());
			buffer.append("] ");
			if (isUndefined()) {
				buffer.append("undefined");
			} else {
				buffer.append(getAmount());
				buffer.append(getText());
			}
			return buffer.toString();
		}

	}

}
