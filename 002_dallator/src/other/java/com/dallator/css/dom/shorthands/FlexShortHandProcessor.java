/*
 * Resolves flex into flex-grow, flex-shrink and flex-basis. A single value picks a preset triple
 * by its type or keyword code. A list of up to three items starts from grow 1, shrink 1, basis 0
 * and overwrites each slot that longhandIndex assigns. Any item that fits no slot makes the whole
 * result null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class FlexShortHandProcessor extends ShortHandProcessor {

	private static final String[] longhandNames = { "flex-grow", "flex-shrink", "flex-basis" };

	public FlexShortHandProcessor() {
		super("flex");
	}

	@Override
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		CSSValueImpl value = property.getValue();
		int length = value.getLength();

		// More than three items cannot map onto the three longhands, so the method returns null.
		if (length > longhandNames.length)
			return null;
		
		final boolean important = property.isImportant();
		
		// A single value: a number, a length or a keyword
		if(length == 0) {
			if(value.getPrimitiveType() == 1) {
				return new NonOMProperty[] { 
						new NonOMProperty("flex-grow", value, important),
						new NonOMProperty("flex-shrink", "1", important),
						new NonOMProperty("flex-basis", "0", important)
				};
			}
			if(value.isLengthOrPercentage()) {
				return new NonOMProperty[] { 
						new NonOMProperty("flex-grow", "1", important),
						new NonOMProperty("flex-shrink","1", important),
						new NonOMProperty("flex-basis", value, important)
				};
			}
			switch (value.getNumericalStringValue()) {
			case 1:
				return new NonOMProperty[] { 
						new NonOMProperty("flex-grow", "0", important),
						new NonOMProperty("flex-shrink", "0", important),
						new NonOMProperty("flex-basis", "auto", important)
				};
			case 2:
				return new NonOMProperty[] { 
						new NonOMProperty("flex-grow", "1", important),
						new NonOMProperty("flex-shrink", "1", important),
						new NonOMProperty("flex-basis", "auto", important)
				};
			default:
				return initialValues(important);
			}
		} else {
			final NonOMProperty[] oneFlexValues = oneFlexValues(important);
			int offset = 0;

			for (int i = 0; i < length; i++) {
				CSSValueImpl item = (CSSValueImpl) value.item(i);
				// The position passed to longhandIndex shifts down by one once a basis comes
				// first. For "10px 2 3", 10px takes basis and sets offset 1. Then 2 sits at
				// position 0 and becomes grow, and 3 at position 1 becomes shrink.
				int longhandIndex = longhandIndex(item, i - offset);
				if(longhandIndex == -1) {
					return null;
				}
				if (i == 0 && longhandIndex == 2) {
					offset = 1;
				}
				oneFlexValues[longhandIndex] = property.copy(longhandNames[longhandIndex], item);
			}
			return oneFlexValues;
		}
	}

	private int longhandIndex(CSSValueImpl value, int index) {
		if (value.getPrimitiveType() == 1) {

			if (index == 0)
				return 0;
			if (index == 1)
				return 1;
			// A number in the third position counts as basis only when its floor is 0, for example
			// 0 or 0.5. Any other number there returns -1.
			if (index == 2 && (int) Math.floor(value.getFloatValue((short) 1)) == 0)
				return 2;
			else
				return -1;

		} else if (value.isLengthOrPercentage()) {
			return 2;
		} else if (value.getNumericalStringValue() == 2
				|| value.getNumericalStringValue() == 445) {
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * Returned for a single value that matches none of the type or keyword checks above.
	 */
	private NonOMProperty[] initialValues(final boolean important) {
		return new NonOMProperty[] { 
				new NonOMProperty("flex-grow", "0", important),
				new NonOMProperty("flex-shrink", "1", important),
				new NonOMProperty("flex-basis", "auto", important)
		};
	}

	private NonOMProperty[] oneFlexValues(final boolean important) {
		return new NonOMProperty[] { 
				new NonOMProperty("flex-grow", "1", important),
				new NonOMProperty("flex-shrink", "1", important),
				new NonOMProperty("flex-basis", "0", important)
		};
	}
}
