/*
 * Matches one validator repeatedly, between minCount and maxCount times, with the separator
 * required before each repeat after the first. Counting happens greedily on a copy, so a failure
 * leaves the caller's position unchanged. Only an in-range count is replayed on the real object,
 * which then allows a step-back of the distance advanced.
 */
package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;

public class OperatorMultiplicators implements CssValidator {
    private final CssValidator validator;

    private final int minCount;

    private final int maxCount;

    private final char separator;

    public OperatorMultiplicators(CssValidator validator, int minCount, int maxCount) {
	this.validator = validator;
	this.minCount = minCount;
	this.maxCount = maxCount;
	this.separator = ' '; // ueblich
    }

    public OperatorMultiplicators(char separator, CssValidator validator, int minCount, int maxCount) {
	this.validator = validator;
	this.minCount = minCount;
	this.maxCount = maxCount;
	this.separator = separator;
    }

    public OperatorMultiplicators(CssValidator validator, int count) {
	this(validator, count, count);
    }

    @Override
    public boolean validate(CssValueObj validObj, boolean strict) {
	// At end of input an optional repeat succeeds with zero matches; a required one can proceed
	// only by stepping back over tokens that a previous operator allowed.
	if (validObj.isDone()) {
	    int dec = validObj.getDecreasement();
	    if (dec > 0 && minCount > 0) {
		validObj.incIndex(-dec);
	    } else if (minCount > 0) {
		return false;
	    } else {
		return true; // Null ist immer ok
	    }
	}

	int valSize = validObj.size();

	// Aktueller Index
	int index = validObj.getIndex();

	int match = 0;
	CssValueObj s;

	// Wie viele Tokens sind erlaubt?
	int max = maxCount;
	// ...aber nicht mehr als noch ungeprueft sind.
	max = Math.min(max, (valSize - index));

	// Erst erkennen und dann ausfuehren, damit wir nicht im
	// Fehlerfall braucht zu reseten.
	s = new CssValueObj(validObj);
	int i = 0;

	// Greedy: the loop stops at the first failing token or missing separator and never retries
	// with fewer matches. max is also capped by the tokens left, e.g. maxCount MAX_VALUE with 3 of
	// 5 tokens remaining gives 3.
	while (i < max) {
	    if (CssData.isDebug()) {
		System.out.println(this + " checks " + s.getCurrentItem());
	    }

	    if (s.isDone()) {
		break;
	    }

	    int ind = s.getIndex();

	    if (!validator.validate(s, true)) {
		break;
	    }

	    if (!s.determineDelimiterBefore(ind, separator) && ind > index) {
		if (CssData.isDebug()) {
		    System.out.println("-->" + this + " founds " + s.getValues().item(ind) + " false(Delimiter)");
		}
		break;
	    }

	    match++;

	    if (s.isDone()) {
		break;
	    }

	    ++i;
	}

	s = null;

	if (match >= minCount && match <= maxCount) {
	    // Wir koennen immer wegen des frischen
	    // String-Objektes eine Ebene nach oben zurueckgesetzt werden.
	    for (i = 0; i < match; i++) {
		validator.validate(validObj, strict);
		// Kein Delimiter am Anfang
		validObj.determineDelimiterBefore(index + match, separator);
	    }

	    if (match > 0) {
		// Records the distance advanced, e.g. index 3 to 5 gives 2, so the next operator that
		// finds the input done can step back that far.
		validObj.allowDecreasement(validObj.getIndex() - index);
	    }

	    return true;
	}
	return false;
    }

    @Override
    public String toString() {
	return "Multiplicator('" + separator + "'," + minCount + "," + maxCount + ")[" + validator + "]";
    }

}
