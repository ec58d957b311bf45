package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Short hand processor for the 'anchor-marker' short hand property.
 */
public class AnchorMarkerShortHandProcessor extends AbstractShortHandProcessor {
	
	/**
	 * An enum that represents all possible value types within the 'anchor-marker' property.
	 * The ordinal of each value is the index of its property in the expanded result.
	 */
	private static enum ValueType {

		SYMBOL(CssProperty.RO_ANCHOR_MARKER_SYMBOL),
		FONT_FAMILY(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY),
		FONT_SIZE(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE),
		COLOR(CssProperty.RO_ANCHOR_MARKER_COLOR),
		POSITION_X(CssProperty.RO_ANCHOR_MARKER_POSITION),
		/**
		 * Both position types map to the same property. Only the slot at POSITION_X_Y's ordinal is
		 * filled for two lengths, so the other slot stays null or is filled by the default.
		 */
		POSITION_X_Y(CssProperty.RO_ANCHOR_MARKER_POSITION);
		
		private final CssProperty propertyName;
		
		private ValueType(final CssProperty propertyName) {
			this.propertyName = propertyName;
		}

		/**
		 * Returns the name of the property for this value type.
		 * @return The name of the property as a {@link CssProperty}.
		 */
		public CssProperty getPropertyName() {
			return this.propertyName;
		}
		
	}
	
	/** 
	 * List of states the processor iterates through. Ensures ascending order of the style values.
	 */
	private static final short STATE_START = 0; 
	/**
	 * States only move forward, so a later value cannot claim an earlier slot, except that the '/'
	 * delimiter jumps straight to STATE_POSITION.
	 */
	private static final short STATE_AFTER_SYMBOL = 1;
	private static final short STATE_AFTER_FAMILY = 2;
	private static final short STATE_AFTER_SIZE = 3;
	private static final short STATE_POSITION = 4;
	
	private static final CssProperty[] getPropertyNames() {
		final ValueType[] allValues = ValueType.values();
		final CssProperty[] propertyNames = new CssProperty[allValues.length];
		for(int i = 0; i < allValues.length; i++) {
			propertyNames[i] = allValues[i].getPropertyName();
		}
		return propertyNames;
	}

	/**
	 * Constructor assigning the 'anchor-marker' property.
	 */
	public AnchorMarkerShortHandProcessor() {
		super(CssProperty.RO_ANCHOR_MARKER, getPropertyNames());
	}

	/**
	 * Determines the value type.
	 * @param value The value to classify.
	 * @param nextValue The value following {@code value}, or {@code null}.
	 * @param state The state of the value searching algorithm.
	 * @return A {@link ValueType} that represents the value type of parameter {@code value}, or {@code null}.
	 */
	private ValueType classifyValue(final CSSValueImpl value, final CSSValueImpl nextValue, final short state) {
		// Color is tested before font size, so a value accepted by both tests is classified as a
		// color.
		if (state < STATE_POSITION) {
			// Font size and color can be parsed everywhere before '/'
			if (value.isColor()) {
				return ValueType.COLOR;
			}
			if (value.isFontSize()) {
				return ValueType.FONT_SIZE;
			}
		}
		if (state == STATE_AFTER_SYMBOL || state == STATE_AFTER_FAMILY) {
			if (value.isStringList()) {
				return ValueType.FONT_FAMILY;
			}
		}
		if (state == STATE_START) {
			// The symbol for the anchor marker must be the first value to appear.
			if (value.isString()) {
				return ValueType.SYMBOL;
			}
		}
		if (state == STATE_POSITION) {
			if (value.isLengthOrPercentage()) {
				// Two consecutive lengths form one x/y position, and the caller skips the second
				// one.
				if (nextValue != null && nextValue.isLengthOrPercentage()) {
					return ValueType.POSITION_X_Y;
				}
				return ValueType.POSITION_X;
			}
		}
		return null;
	}
	
	/**
	 * Detects subproperties from the Short hand.
	 * @param prop The {@link NonOMProperty} to parse.
	 * @return The parsed properties or {@code null} if the value list is empty.
	 * @note The '/' character separates values before the position from values after
	 * 		 said position.
	 */
	@Override
	NonOMProperty[] expandProperty(final NonOMProperty prop) {
		final CSSValueImpl value = prop.getValue();
		final boolean is_important = prop.isImportant();
		// A non-list value fills the symbol slot; the base class fills the other longhands from the
		// default style.
		if(!value.isValueList()) { 
			// A single value is taken as the symbol.
			final NonOMProperty[] single = new NonOMProperty[ValueType.values().length];
			single[ValueType.SYMBOL.ordinal()] = new NonOMProperty(ValueType.SYMBOL.getPropertyName(), value, is_important);
			return single;
		}
		if (value.getLength() > 0) {
			// Search properties in the multi valued css value.
			short state = STATE_START;
			final NonOMProperty[] props = new NonOMProperty[ValueType.values().length];
			final List<CSSValueImpl> fontFamilies = new ArrayList<>();
			for (int i = 0; i < value.getLength(); ++i) {
				final CSSValueImpl val = (CSSValueImpl) value.item(i);
				final CSSValueImpl nextVal = i + 1 < value.getLength() ? (CSSValueImpl) value.item(i + 1) : null;

				final ValueType vt = classifyValue(val, nextVal, state);
				// Values that cannot be classified are ignored.
				if(vt != null) {
					if (vt == ValueType.SYMBOL) {
						state = STATE_AFTER_SYMBOL;
					}
					if (vt == ValueType.FONT_FAMILY) {
						if (state == STATE_AFTER_SYMBOL) {
							state = STATE_AFTER_FAMILY;
						}
						// Font family values are gathered and combined after the loop, because
						// they can appear as several separate items.
						fontFamilies.add(val);
					} else {
						// Any non-family value after the family ends the family state, so later
						// string lists are no longer accepted as families.
						if (state == STATE_AFTER_FAMILY) {
							state = STATE_AFTER_SIZE;
						}
						final NonOMProperty nProp;
						if(vt == ValueType.POSITION_X_Y) {
							nProp = new NonOMProperty(vt.getPropertyName(), new CSSValueImpl(new CSSValueImpl[] {val, nextVal}, false), is_important);
							i++;
						} else {
							nProp = new NonOMProperty(vt.getPropertyName(),val,is_important);
						}
						// A repeated type overwrites the previous value, so the last one wins.
						props[vt.ordinal()] = nProp;
					}
				}
				// This uses the delimiter after item i. After the i++ for a two-length position it
				// refers to the second length's delimiter.
				if (value.getDelimiter(i) == CSSValueImpl.DelimiterType.SLASH) {
					state = STATE_POSITION; // Start of the position part of the anchor marker.
				}
			}
			if(!fontFamilies.isEmpty()) {
				final CSSValueImpl[] fontFamiliesArr = fontFamilies.toArray(new CSSValueImpl[fontFamilies.size()]);
				props[ValueType.FONT_FAMILY.ordinal()] = new NonOMProperty(ValueType.FONT_FAMILY.getPropertyName(), new CSSValueImpl(fontFamiliesArr, false), is_important);
			}
			return props;
		} else {
			return null;
		}
	}
	
}
