package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;

/**
 * Matches every validator exactly once, in the declared order, with the given separator between
 * the tokens they consume.
 */
public class OperatorAbreast implements CssValidator {
    // Validators of the abreast operator
    private CssValidator[] validators;

    private char separator;

    /**
     * If this flag is true a delimiter is needed before each token. Otherwise a delimiter is needed after each token.
     */
    private final boolean delimiterFirst;

    /**
     * This flag is true if there is one validator. This leads to special treatment since we have to watch that each
     * token is followed by a delimiter.
     */
    private final boolean singleValidator;

    public OperatorAbreast(CssValidator... validators) {
	this(' ', validators);
    }

    public OperatorAbreast(char separator, CssValidator... validators) {
	this(separator, false, validators);
    }

    public OperatorAbreast(char separator, boolean delimiterFirst, CssValidator... validators) {
	this.validators = validators;
	this.separator = separator;
	this.delimiterFirst = delimiterFirst;
	// An array with zero or one validator also counts as single.
	this.singleValidator = this.validators.length <= 1;
    }

    @Override
    public boolean validate(CssValueObj validObj, boolean strict) {
	// When the input is already used up, this steps back by the amount a preceding multiplicator
	// allowed, so that tokens it took greedily can be given back. If none were allowed, it fails.
	if (validObj.isDone()) {
	    int dec = validObj.getDecreasement();

	    if (dec > 0) {
		validObj.incIndex(-dec);
	    } else {
		return false;
	    }
	}

	int oldIndex = validObj.getIndex();
	int index = oldIndex;

	// Dann Typ ausprobieren, abbrechen, wenn es nicht passt.
	// Evt. muss ja noch was anderes in Betracht gezogen werden.
	for (int i = 0; i < validators.length; i++) {
	    if (CssData.isDebug()) {
		System.out.println(this + " checks " + validObj.getCurrentItem());
	    }

	    int current = validObj.getIndex();
	    CssValidator val = validators[i];

	    if (!val.validate(validObj, strict)) {
		if (CssData.isDebug()) {
		    System.out.println("->" + this + " found " + validObj.getValues().item(current) + " false (validator)");
		}
		return false;

	    }

	    // Don't allow "varia/grp".
	    if (!singleValidator && current > oldIndex && validObj.getIndex() > current && !validObj.determineDelimiterBefore(current, separator)) {
		if (CssData.isDebug())
		    System.out.println("->(1)" + this + " found " + validObj.getValues().item(current) + " false (delimiter)");
		return false;
	    }

	    // Check, if the delimiter is correct.
	    // Take into account, that the index was already increased. Method
	    // determineDelimiterBefore has always to point at the current token.

	    if (singleValidator) {
		if (!delimiterFirst && !validObj.determineDelimiterBefore(current, separator)) {
		    if (CssData.isDebug())
			System.out.println("->(2)" + this + " found " + validObj.getValues().item(current) + " false (delimiter)");
		    return false;
		} else if (delimiterFirst && !validObj.determineDelimiterBefore(separator)) {
		    if (CssData.isDebug())
			System.out.println("->(3)" + this + " found " + validObj.getValues().item(current) + " false (delimiter)");
		    return false;
		}
	    }

	}

	return true;
    }

    @Override
    public String toString() {
	return "Abreast('" + separator + "', " + delimiterFirst + ")[" + validators + "]";
    }
}
