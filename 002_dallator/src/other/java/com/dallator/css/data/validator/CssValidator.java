/*
 * Contract for one validation step over a value cursor, optionally advancing its index.
 */
package com.dallator.css.data.validator;

public interface CssValidator {

	public boolean validate(CssValueObj currentValueObject,
			boolean increaseCurrentIndex);
}
