package com.dallator.css.data.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches any subset of the validators, each at most once, in any order.
 */
public class OperatorOr implements CssValidator {
    private CssValidator[] validators;

    public OperatorOr(CssValidator... validators) {
	this.validators = validators;
    }

    public boolean validate(CssValueObj validObj, boolean strict) {
	if (validObj.isDone()) {
	    int dec = validObj.getDecreasement();

	    if (dec > 0) {
		validObj.incIndex(-dec);
	    } else {
		return false;
	    }
	}

	if (validators.length == 1) {
	    return validators[0].validate(validObj, strict);
	}

	List<CssValidator> vl = new ArrayList<CssValidator>(Arrays.asList(validators));
	int ind = validObj.getIndex();
	boolean lok = true;
	int vs = vl.size();

	// TODO der Fall, dass kein Validator mehr greift und man dann
	// nach einem gueltigen fuer den aktuellen Fall sucht.
	// Testen. Wenn es nur einen Einsprung nach oben gibt, dann
	// werden alle nicht benutzten Passagen in vl wieder zugelassen.
	int max = Math.min(vl.size(), validObj.size() - ind);

	for (int i = 0; i < max; i++) {
	    if (vl.size() < 1) {
		break;
	    }
	    int s = 0;

	    while (s < vl.size()) {
		// Es wird ein Wert konsumiert.
		int ind2 = validObj.getIndex();

		if (!vl.get(s).validate(validObj, strict)) {
		    // A failed validator that has reached the end of input fails the whole match.
		    if (validObj.isDone()) {
			return false;
		    }
		    s++;
		    continue;
		}
		// Delimiter nur bei echten Token
		if (ind2 > ind && !validObj.determineDelimiterBefore(ind2, ' ')) {
		    // Delimiter am Anfang unmoeglich
		    return false;
		}

		vl.remove(s);

		if (validObj.isDone()) {
		    return true;
		}

		break;
	    }
	    if (validObj.isDone()) {
		return true;
	    }
	}

	// Fails only if no validator matched at all.
	if (vl.size() == vs) {
	    // Kein Fortschritt, dann Raus.
	    lok = false;
	}

	return lok;
    }
}
