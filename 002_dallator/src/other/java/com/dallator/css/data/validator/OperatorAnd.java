package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Matches every validator exactly once, in any order, each separated by a space, as in the CSS
 * "&&" combinator.
 */
public class OperatorAnd implements CssValidator {
    // Validators of the and operator
    private CssValidator[] validators;

    public OperatorAnd(CssValidator... validators) {
	this.validators = validators;
    }

    @Override
    public boolean validate(CssValueObj validObj, boolean strict) {

	if (CssData.isDebug()) {
	    System.out.println(this + " checks " + validObj.getCurrentItem());
	}

	if (validObj.isDone()) {
	    int dec = validObj.getDecreasement();

	    if (dec > 0) {
		validObj.incIndex(-dec);
	    } else {
		return false;
	    }
	}

	// Liste aller Validatoren, es wird benutzt, damit
	// Elemente einfach geloescht werden koennen.
	ArrayList<CssValidator> vl = new ArrayList<CssValidator>(Arrays.asList(validators));

	LinkedList<CssValidator> valids = new LinkedList<CssValidator>();

	// Wir beginnen beim aktuellen Index.
	int origIndex = validObj.getIndex();

	int valSize = validObj.size();

	int validCount = 0;

	// Jeder Validator hat nur einmal eine Chance.
	// Wir pruefen, dass nicht ersichtlich unmoeglich viele
	// Tokens angefordert werden.
	int max = Math.min(validators.length, valSize - origIndex);

	while (vl.size() > 0 && validCount++ <= max) {

	    boolean found = false;
	    int index = validObj.getIndex();

	    Iterator<CssValidator> vIter = vl.iterator();

	    while (vIter.hasNext()) {
		CssValidator cv = vIter.next();
		// Each candidate is first tried on a copy with strict checking, so a failed attempt leaves
		// validObj unchanged.
		CssValueObj vo = new CssValueObj(validObj);

		if (cv.validate(vo, true)) {
		    if (vo.getIndex() > index) {
			found = true;
			if (index > origIndex && !vo.determineDelimiterBefore(index, ' ')) {
			    if (CssData.isDebug()) {
				System.out.println("->" + this + " found " + validObj.getValues().item(index) + " false (Delimiter)");
			    }
			    // A candidate that only failed on the delimiter but can give tokens back is kept
			    // as one that consumed nothing instead of failing the whole match.
			    if (vo.getDecreasement() > 0) {
				found = false;
				valids.add(cv);
				continue;
			    }

			    return false;
			}

			// Kein Delimiter am Anfang
			if (cv.validate(validObj, strict) && index > origIndex) {
			    validObj.determineDelimiterBefore(index, ' ');
			}

			vl.remove(cv);
			valids.clear();
			break;

		    }
		    // Type erkannt, aber nichts konsumiert. Merken
		    valids.add(cv);
		}
	    }

	    if (!found) {
		// Fails when no validator consumed anything and none matched without consuming.
		if (valids.isEmpty()) {
		    return false;
		}
		// Jetzt alle Validatoren, die nichts konsumiert haben rausschmeissen.
		vl.removeAll(valids);
	    }

	    valids.clear();
	} /* end outer while */

	return true;
    }

    @Override
    public String toString() {
	return "And[" + validators + "]";
    }
}
