/*
 * Expands -ro-anchor-marker by walking its value list with a forward-only state machine. A leading
 * string becomes the symbol, and string lists after it are collected as font families. Colors and
 * font sizes are accepted before a slash, and lengths after a slash become the position. Results
 * are stored by ValueType ordinal, so unmatched slots stay null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.ArrayList;

public class AnchorMarkerShortHandProcessor extends AbstractShortHandProcessor {

	/**
	 * The state moves from initial to after-symbol on the first string, then to after-font-family
	 * on the first family, then to after-font-size on the next classified non-family item. A slash
	 * sets after-slash from any state.
	 */
	private static final short STATE_INITIAL = 0, STATE_AFTER_SYMBOL = 1, STATE_AFTER_FONT_FAMILY = 2,
			STATE_AFTER_FONT_SIZE = 3, STATE_AFTER_SLASH = 4;
	
	private enum ValueType {
		SYMBOL("-ro-anchor-marker-symbol"),
		FONT_FAMILY("-ro-anchor-marker-font-family"),
		FONT_SIZE("-ro-anchor-marker-font-size"),
		COLOR("-ro-anchor-marker-color"),
		POSITION_X("-ro-anchor-marker-position"),
		/**
		 * Shares its longhand name with POSITION_X but holds a pair of offsets in its own slot. As
		 * a result, propertyNames lists that name twice.
		 */
		POSITION_X_Y("-ro-anchor-marker-position");

		private final String propertyName;

		private ValueType(String propertyName) {
			this.propertyName = propertyName;
		}
		
		public String getPropertyName() {
			return propertyName;
		}
	};

	private static final String[] propertyNames() {
		final ValueType[] types = ValueType.values();
		final String[] names = new String[types.length];
		
		for (int i = 0; i < types.length; i++)
			names[i] = types[i].getPropertyName();
		
		return names;
	}

	public AnchorMarkerShortHandProcessor() {
		super("-ro-anchor-marker", propertyNames());
	}

	/**
	 * While the state is below after-slash, the color and font-size tests run first and so win
	 * over the family and symbol tests. After a slash only lengths or percentages match. A second
	 * length right after one makes a two-offset position. Null means the item is skipped.
	 */
	private ValueType classifyValue(CSSValueImpl value, CSSValueImpl nextValue, short state) {
		if (state < STATE_AFTER_SLASH) { // Before the slash: font sizes and colors
			if (value.isColor())
				return ValueType.COLOR;
			
			if (value.isFontSize()) {
				return ValueType.FONT_SIZE;
			}
		}
		
		if ((state == STATE_AFTER_SYMBOL || state == STATE_AFTER_FONT_FAMILY) && value.isStringList())
			return ValueType.FONT_FAMILY;

		if (state == STATE_INITIAL && value.isString()) // the first string is the symbol
			return ValueType.SYMBOL;

		if (state == STATE_AFTER_SLASH && value.isLengthOrPercentage()) { // This must be a position
			if (nextValue != null && nextValue.isLengthOrPercentage()) // 2 offsets - both horizontal and vertical
				return ValueType.POSITION_X_Y;
			else
				return ValueType.POSITION_X;
		}
		
		return null;
	}

	@Override
	NonOMProperty[] expand(NonOMProperty property) {
		CSSValueImpl value = property.getValue();
		final boolean important = property.isImportant();
		
		// A single non-list value is taken as the symbol alone, and every other slot is left null.
		if (!value.isValueList()) {
			final NonOMProperty[] single = new NonOMProperty[ValueType.values().length];
			single[ValueType.SYMBOL.ordinal()] = new NonOMProperty(ValueType.SYMBOL.getPropertyName(), value, important);
			return single;
		}

		int length = value.getLength();
		
		// An empty value list yields null instead of an array.
		if (length == 0) {
			return null;
		}

		final NonOMProperty[] propertys = new NonOMProperty[ValueType.values().length];
		short state = 0;
		final ArrayList<CSSValueImpl> fontFamilyList = new ArrayList<CSSValueImpl>();
		
		for (int i=0; i<length; i++) {
			final CSSValueImpl item = (CSSValueImpl)value.item(i);
			final CSSValueImpl nextItem = i + 1 < value.getLength() ? (CSSValueImpl)value.item(i + 1) : null;
			
			final ValueType type = classifyValue(item, nextItem, state);
			
			if (type != null) {
				
				if (type == ValueType.SYMBOL)
					state = STATE_AFTER_SYMBOL;
				
				if (type == ValueType.FONT_FAMILY) {
					if (state == STATE_AFTER_SYMBOL)
						state = STATE_AFTER_FONT_FAMILY;
					fontFamilyList.add(item);
				} else {
					if (state == STATE_AFTER_FONT_FAMILY)
						state = STATE_AFTER_FONT_SIZE;
					final NonOMProperty newProperty;
					if (type == ValueType.POSITION_X_Y) {
						newProperty = new NonOMProperty(type.getPropertyName(), new CSSValueImpl(new CSSValueImpl[] { item, nextItem }, false), important);
						// Skips the second offset, which the pair has already consumed. The slash
						// check below then reads the delimiter at that second index.
						i++;
					} else {
						newProperty = new NonOMProperty(type.getPropertyName(), item, important);
					}

					propertys[type.ordinal()] = newProperty;
				}
			}
			
			// A slash delimiter at index i switches the state for the following items, even when
			// item i matched no type.
			if (value.getDelimiter(i) == CSSValueImpl.DelimiterType.SLASH)
				state = STATE_AFTER_SLASH;
		}
		
		// All collected families are merged into one list value, so several family items fill a
		// single font-family longhand.
		if (!fontFamilyList.isEmpty()) {
			final CSSValueImpl[] fontFamilies = fontFamilyList.toArray(new CSSValueImpl[fontFamilyList.size()]);
			propertys[ValueType.FONT_FAMILY.ordinal()] = new NonOMProperty(ValueType.FONT_FAMILY.getPropertyName(), new CSSValueImpl(fontFamilies, false), important);
		}

		return propertys;
	}
}
