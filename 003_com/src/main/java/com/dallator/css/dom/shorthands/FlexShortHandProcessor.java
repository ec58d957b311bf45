/*
 * Expands flex into flex-grow, flex-shrink and flex-basis. A single value is matched against fixed
 * patterns: a value of primitive type 1 becomes the grow factor, a length or percentage becomes
 * the basis, keyword codes 1 and 2 give fixed triples, and any other value gives the initial
 * triple. A list of up to three components starts from grow 1, shrink 1, basis 0 and places each
 * component through indexOfComponent. If any component fits no slot, the whole value is rejected
 * with null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class FlexShortHandProcessor extends ShortHandProcessor {

	private static final CssProperty[] FLEX_PARTS =
			new CssProperty[] {
					CssProperty.FLEX_GROW, CssProperty.FLEX_SHRINK,
					CssProperty.FLEX_BASIS
			};

	public FlexShortHandProcessor() {
		super(CssProperty.FLEX);
	}

	@Override
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		final CSSValueImpl value = property.getValue();
		final int length = value.getLength();
		// More than three components cannot map onto the three longhands, so the value is
		// rejected.
		if (length > FLEX_PARTS.length) {
			return null;
		}
		final boolean important = property.isImportant();
		// Length 0 means a single value rather than a list.
		if (length == 0) {
			if (value.getPrimitiveType() == 1) {
				return new NonOMProperty[] {
						new NonOMProperty(CssProperty.FLEX_GROW, value,
								important),
						new NonOMProperty(CssProperty.FLEX_SHRINK, "1",
								important),
						new NonOMProperty(CssProperty.FLEX_BASIS, "0",
								important)
				};
			} else if (value.isLengthOrPercentage()) {
				return new NonOMProperty[] {
						new NonOMProperty(CssProperty.FLEX_GROW, "1",
								important),
						new NonOMProperty(CssProperty.FLEX_SHRINK, "1",
								important),
						new NonOMProperty(CssProperty.FLEX_BASIS, value,
								important)
				};
			} else {
				switch (value.getNumericalStringValue()) {
					case 1 :
						return new NonOMProperty[] {
								new NonOMProperty(CssProperty.FLEX_GROW, "0",
										important),
								new NonOMProperty(CssProperty.FLEX_SHRINK, "0",
										important),
								new NonOMProperty(CssProperty.FLEX_BASIS,
										"auto", important)
						};
					case 2 :
						return new NonOMProperty[] {
								new NonOMProperty(CssProperty.FLEX_GROW, "1",
										important),
								new NonOMProperty(CssProperty.FLEX_SHRINK, "1",
										important),
								new NonOMProperty(CssProperty.FLEX_BASIS,
										"auto", important)
						};
					default :
						return initialFlexValues(important);
				}
			}
		} else {
			final NonOMProperty[] parts = numberFlexValues(important);
			// Counts the primitive-type-1 components seen so far and is read before being
			// incremented. With 2 3 10%, the 2 goes to grow, the 3 to shrink and the 10% to basis,
			// while 2 10% leaves shrink at its starting 1.
			int numbers = 0;
			for (int i = 0; i < length; i++) {
				final CSSValueImpl component =
						(CSSValueImpl) value.item(i);
				final int index = indexOfComponent(component, numbers);
				if (component.getPrimitiveType() == 1) {
					numbers++;
				}
				if (index == -1) {
					return null;
				} else {
					// A later component bound for the same slot overwrites an earlier one, as with
					// two lengths that both land in the basis.
					parts[index] = property.copy(FLEX_PARTS[index], component);
				}
			}
			return parts;
		}
	}

	/**
	 * A number goes to grow or shrink by how many numbers precede it; as the third it counts as a basis only
	 * when it floors to 0. Lengths, percentages and keywords 2 and 452 always go to the basis.
	 */
	private int indexOfComponent(CSSValueImpl component, int position) {
		if (component.getPrimitiveType() == 1) {
			if (position == 0) {
				return 0;
			} else if (position == 1) {
				return 1;
			} else if (position == 2 && (int) Math.floor(component
					.getFloatValue((short) 1)) == 0) {
				return 2;
			}
		} else if (component.isLengthOrPercentage()
				|| component
						.getNumericalStringValue() == 2
				|| component
						.getNumericalStringValue() == 452) {
			return 2;
		}
		// Returning -1 makes the caller reject the whole flex value, for example a third number
		// such as 5 that does not floor to 0.
		return -1;
	}

	private NonOMProperty[] initialFlexValues(boolean important) {
		return new NonOMProperty[] {
				new NonOMProperty(CssProperty.FLEX_GROW, "0", important),
				new NonOMProperty(CssProperty.FLEX_SHRINK, "1", important),
				new NonOMProperty(CssProperty.FLEX_BASIS, "auto", important)
		};
	}

	private NonOMProperty[] numberFlexValues(boolean important) {
		return new NonOMProperty[] {
				new NonOMProperty(CssProperty.FLEX_GROW, "1", important),
				new NonOMProperty(CssProperty.FLEX_SHRINK, "1", important),
				new NonOMProperty(CssProperty.FLEX_BASIS, "0", important)
		};
	}

}
