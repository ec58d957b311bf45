/*
 * Commits to a single alternative. Each validator is tried in order on a strict trial copy, and
 * the first that succeeds is rerun on the real value object with the caller's strict flag. With no
 * success, or with no validators, it fails.
 */
package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;

public class OperatorXor implements CssValidator {
    // Validators of the xor operator
    private CssValidator[] validators;

    public OperatorXor(CssValidator... validators) {
	this.validators = validators;
    }

    public OperatorXor() {
	this.validators = new CssValidator[0];
    }

    @Override
    public boolean validate(CssValueObj validObj, boolean strict) {
	if (CssData.isDebug()) {
	    System.out.println(this + " checks " + validObj.getCurrentItem());
	}

	// At end of input, a step-back allowed by an earlier operator is taken before any alternative
	// is tried.
	if (validObj.isDone()) {
	    int dec = validObj.getDecreasement();

	    if (dec > 0) {
		validObj.incIndex(-dec);
	    } else {
		return false;
	    }
	}

	CssValueObj s = new CssValueObj();

	for (int i = 0; i < validators.length; i++) {
	    s.cloneFrom(validObj);
	    if (validators[i].validate(s, true)) {
		s = null;
		return validators[i].validate(validObj, strict);
	    }
	}
	s = null;
	return false;
    }

    @Override
    public String toString() {
	return "XOR-Operator[" + validators + "]";
    }

}
