/*
 * Matches the current item against one fixed identifier. It tries the numeric code from
 * CSSPropertyConstantsUtil first, then case-insensitive text, and for -ro- identifiers also the
 * text without the leading dash.
 */
package com.dallator.css.data.validator;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;

public class CssIdentifierValidator implements CssValidator {

	private final String identifier;
	
	private final short numericalValue;

	private final boolean roPrefixed;

	public CssIdentifierValidator(String identifier) {
		super();
		this.identifier = identifier.toLowerCase();
		this.roPrefixed = this.identifier.startsWith("-ro-");
		// Prefixed identifiers get 0, which validate treats as having no code, so they are
		// compared by text only.
		this.numericalValue = roPrefixed ? 0 : CSSPropertyConstantsUtil.getCSSNumericalValue(identifier);
	}

	@Override
	public boolean validate(CssValueObj value, boolean increase) {
		if (CssData.isDebug()) {
			System.out.println(this + " checks "
					+ value.getCurrentItem());
		}

		if (value.isDone()) {
			return false;
		}

		int increment = increase ? 1 : 0;
		CSSValueImpl valueItem = value
				.getCurrentItem();

		if (!valueItem.isIdentifier()) {
			return false;
		}

		if ((numericalValue != 0) && (numericalValue == valueItem.getNumericalStringValue())) {
			return value.incIndex(increment);
		}
		
		String stringValue = valueItem.getStringValue();
		if (identifier.equalsIgnoreCase(stringValue)) {
			return value.incIndex(increment);
		}

		// Example: the identifier -ro-foo has 7 characters and accepts ro-foo, because ro-foo has
		// length 6 and adding a dash in front gives back the identifier.
		if (roPrefixed
		&& (stringValue.length() == identifier.length() - 1)	
		&& ("-" + stringValue).equalsIgnoreCase(identifier)) {
			return value.incIndex(increment);
		}
		
		return false;
	}

	@Override
	public String toString() {
		return "IdentifierOperator[" + identifier + "]";
	}
}
