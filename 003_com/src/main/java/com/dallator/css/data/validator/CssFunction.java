/*
 * Passes a function name and its argument validator to Validatable.
 */
package com.dallator.css.data.validator;

public class CssFunction extends Validatable {

  public CssFunction(final String function, final CssValidator validator) {
    super(function, validator);
  }
}
