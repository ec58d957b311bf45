package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

/**
 *
 * Base class for {@link ShortHandProcessor} that resolve to a defined set of
 * longhand properties.<br/>
 * Longhands missing from the expanded result are filled with the
 * declaration of the default style, if there is one.
 */
abstract class AbstractShortHandProcessor extends ShortHandProcessor {

	final CssProperty[] longhands;

	AbstractShortHandProcessor(final CssProperty name, final CssProperty[] longhands) {
		super(name);
		this.longhands = longhands;
	}

	CssProperty[] getLonghands() {
		return this.longhands;
	}

	abstract NonOMProperty[] expandProperty(NonOMProperty prop);

	/** @inheritDoc */
	@Override
	public final NonOMProperty[] resolveShortHandProperty(final NonOMProperty prop) {
		final NonOMProperty[] expandedProps = expandProperty(prop);
		// A null result from expandProperty is passed through unchanged.
		if (expandedProps != null)
			for (int i = expandedProps.length -1; i>=0; i--)
				if (expandedProps[i] == null) {
					final PropertyInterface entry = ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE.getPropertyDeclarationRaw(this.longhands[i]);
					// Slots stay null when the default style has no declaration for that longhand.
					if (entry != null)
						expandedProps[i] = new NonOMProperty(entry);
				}
		return expandedProps;
	}

}
