/*
 * Pairs a function name with the validator for its parameters; isValid accepts the parameters only
 * when the validator matches and every parameter item was consumed.
 */
package com.dallator.css.data.validator;

public class CssFunction {

	private final String name;

	private final CssValidator validator;

	public CssFunction(String name, CssValidator validator) {
		super();
		this.name = name;
		this.validator = validator;
	}

	public String getName() {
		return this.name;
	}

	public CssValidator getValidator() {
		return this.validator;
	}
	
	public boolean isValid(CssValueObj value) {
		return validator.validate(value, true) && value.isDone();
	}
}
