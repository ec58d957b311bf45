package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

/**
 * Processor for the {@code flex} shorthand. Three positional fields:
 * {@code flex-grow flex-shrink flex-basis}. Single values are handled
 * by type ({@code <number>}, length or percentage, {@code auto},
 * {@code none}); value lists are mapped component by component, see
 * {@link #trackIndex}, and missing components are filled by
 * {@link #fillDefaults}.
 *
 * @see ShorthandProcessor
 */
public class FlexProperty extends ShorthandProcessor {

	private static final CssProperty[] flexProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.FLEX);

	public FlexProperty() {
		super(CssProperty.FLEX);
	}

	@Override
	public CssProperty[] getLonghands() {
		return flexProperties;
	}

	@Override
	protected void applyValues(ShorthandRegistry.ShorthandContext context) {
		final CssValueExt value = context.value;

		final int count = value.getItemCount();
		// More than three components cannot map onto grow, shrink and basis.
		if (count > flexProperties.length) {
			context.markInvalid();
			return;
		}

		if (!value.isValueList()) {
			if (value.isNumber()) {
				// A single number sets flex-grow.
				context.values[0] = context.factory.createValue(value, context.longhands[0]);
				context.values[1] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
				context.values[2] = context.factory.createDimension(0.0F, CssUnit.PX);
			} else if (value.isLengthOrPercentage()) {
				// grow = 1, shrink = 1, basis = value
				context.values[0] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
				context.values[1] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
				context.values[2] = context.factory.createValue(value, context.longhands[2]);
			} else {
				// Keywords other than auto and none, and values that are not idents, fall back to
				// applyAuto.
				final CssKeyword kw = value.getIdentValue();
				if (kw != null) {
					switch (kw) {
						case AUTO:
							// grow = 1, shrink = 1, basis = auto
							context.values[0] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
							context.values[1] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
							context.values[2] = context.factory.createIdentAuto();
							break;
						case NONE:
							// grow = 0, shrink = 0, basis = auto
							context.values[0] = context.factory.createDimension(0.0F, CssUnit.NUMBER);
							context.values[1] = context.factory.createDimension(0.0F, CssUnit.NUMBER);
							context.values[2] = context.factory.createIdentAuto();
							break;
						default:
							applyAuto(context);
					}
				} else {
					applyAuto(context);
				}
			}
			return;
		}

		// Components are placed by type and position. For example, flex: 1 30% gives grow 1 and
		// basis 30%, and fillDefaults then sets shrink to 1.
		int numbers = 0;
		for (int i = 0; i < count; i++) {
			final CssValueExt part = value.getItemAt(i);
			final int slot = trackIndex(part, numbers);
			if (part.isNumber()) {
				numbers++;
			}
			if (slot == -1) {
				context.markInvalid();
				return;
			}
			context.values[slot] = context.factory.createValue(part, context.longhands[slot]);
		}
		// Only slots still null after the loop are filled, so every slot the list wrote keeps its
		// value.
		fillDefaults(context);
	}

	/**
	 * Disambiguate which longhand a value-list component belongs to.
	 * Lengths, percentages, {@code auto} and {@code content} are
	 * {@code flex-basis}; a number is {@code flex-grow} at position 0,
	 * {@code flex-shrink} at position 1 and {@code flex-basis} at
	 * position 2 only when it rounds to 0, the position counting the
	 * numbers before it. Returns the slot index, or
	 * {@code -1} otherwise.
	 */
	private int trackIndex(final CssValueExt value, final int position) {
		if (value.isNumber()) {
			if (position == 0) {
				return 0; // flex-grow
			}
			if (position == 1) {
				return 1; // flex-shrink
			}
			// A unitless number at position 2 only counts as basis when it rounds to 0, as in
			// flex: 1 1 0; flex: 1 1 5 is invalid.
			if (position == 2 && value.getIntegerValueRounded() == 0) {
				return 2; // basis - this is unitless but 0 is meaningful for basis
			}

		} else if (value.isLengthOrPercentage() || value.isIdentValue(CssKeyword.AUTO) || value.isIdentValue(CssKeyword.CONTENT)) {
			return 2; // flex-basis
		}
		return -1;
	}

	/**
	 * Fallback for any other single value: grow = 0, shrink = 1,
	 * basis = auto.
	 */
	private void applyAuto(final ShorthandRegistry.ShorthandContext context) {
		context.values[0] = context.factory.createDimension(0.0F, CssUnit.NUMBER);
		context.values[1] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
		context.values[2] = context.factory.createIdentAuto();
	}

	/**
	 * Fill the longhands a value list left unset: grow = 1, shrink = 1,
	 * basis = 0.
	 */
	private void fillDefaults(final ShorthandRegistry.ShorthandContext context) {
		if (context.values[0] == null) {
			context.values[0] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
		}
		if (context.values[1] == null) {
			context.values[1] = context.factory.createDimension(1.0F, CssUnit.NUMBER);
		}
		if (context.values[2] == null) {
			// Here basis defaults to a unitless 0, unlike the 0px that the single-number form
			// writes.
			context.values[2] = context.factory.createDimension(0.0F, CssUnit.NUMBER);
		}
	}

	@Override
	String serialize(final Map<CssProperty, String> longhandData) {
		return serializeLonghands(this, longhandData, true, false);
	}
}
