/*
 * Holds the definition of one CSS property: its value validator, initial value, inheritance,
 * shorthand status with its longhands, and flags for default styles and color values. The isValid
 * overloads pass a string, a parsed value or a cursor down to the validator, and text is parsed
 * with CSSOMParser first.
 */
package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CSSOMParser;

import java.io.IOException;
import java.io.StringReader;

import com.dallator.w3c.css.sac.InputSource;

public class CssProperty {

	private final String name;

	private final CssValidator validator;
	
	private final String initial;
	
	private final boolean inherited;
	
	private final boolean shorthand;
	
	/**
	 * array of longhand properties of this shorthand
	 */ 
	private final String[] longhands;
	
	private final boolean excludeFromDefaultStyles;
	
	/**
	 * Defines, if a property may be set to possible color values.
	 */
	private final boolean colorCandidate;
	
	public CssProperty(String name, CssValidator validator, String initial, boolean inherited, boolean shorthand, boolean colorCandidate, String[] longhands, boolean excludeFromStyles) {
		super();
		
		this.name = name;
		this.validator = validator;
		this.initial = initial;
		this.inherited = inherited;
		this.shorthand = shorthand;
		this.colorCandidate = colorCandidate;
		this.longhands = longhands;
		this.excludeFromDefaultStyles = excludeFromStyles;
	}

	public String getName() {
		return this.name;
	}

	public CssValidator getValidator() {
		return this.validator;
	}

	public String getInitial() {
		return initial;
	}

	public boolean isInherited() {
		return inherited;
	}

	public boolean isShorthand() {
		return shorthand;
	}

	public String[] getLonghands() {
		return longhands;
	}

	public boolean isExcludeFromDefaultStyles() {
		return excludeFromDefaultStyles;
	}
	
	public boolean isValid(CssValueObj value) {
		// Starts the validator with advancing enabled. Unlike CssFunction.isValid, it does not
		// also require isDone, so the result is the validator's alone.
		return validator.validate(value, true);
	}
	
	public boolean isValid(CSSValueImpl value) {
		return isValid(new CssValueObj(value));
	}
	
	public boolean isValid(String value) throws IOException {
		// Parse errors surface as IOException. The parsed value is cast to CSSValueImpl and
		// wrapped in a fresh cursor at index 0.
		return isValid((CSSValueImpl) new CSSOMParser().parsePropertyValue(new InputSource(new StringReader(value))));
	}

	public boolean isColorCandidate() {
		return colorCandidate;
	}
	
}
