package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;

import java.util.LinkedList;

/**
 * A new specialized OperatorOr which checks the correctness of a construct and which checks if it is ambiguous. Allowed
 * patterns: Any composition of validators which leads to an unambiguous pattern in the value list. Patterns like
 * "lenght, percentage, lenght, angle" break the rules of "or" and will not be allowed.
 */
public class OperatorOrAvoidAmbi implements CssValidator {
    private CssValidator[] validators;

    public OperatorOrAvoidAmbi(CssValidator... validators) {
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

	if (validators.length == 1) {
	    return validators[0].validate(validObj, strict);
	}

	// Liste mit EXAKT einmal passenden Validatoren.
	LinkedList<CssValidator> vl = new LinkedList<CssValidator>();
	// Liste mit MEHRMALS passenden Validatoren.
	LinkedList<CssValidator> mult = new LinkedList<CssValidator>();
	int ind = validObj.getIndex();
	int valSize = validObj.size();
	// Bestimme die Zahl der zu machenden Vorschauen.
	int prev = Math.max(validators.length, valSize - ind);

	int cnt;
	CssValueObj s = new CssValueObj();

	// Wenn es nur einen gibt, sind zwei oder mehr Iterationen
	// noetig, um zu ueberpruefen ob es sich um Grup/Var/... handelt.
	// Bei mehr Validatoren sind drei Iterationen noetig.

	// Bestimme die passenden/eindeutigen Validatoren.
	for (CssValidator v : validators) {
	    cnt = 0;
	    // Each validator scans a fresh copy so the scans do not interfere; the scan runs in
	    // non-strict mode and moves on one token whether or not it matched.
	    s.cloneFrom(validObj);
	    // JEDER Validator probiert die DEFINIERTE Anzahl Vorausschauen aus.
	    // Man muss min. zweimal erfolgreich sein, damit der Validator in mult kommt.
	    for (int i = 0; i < prev; i++) {
		if (s.isDone()) {
		    break;
		}
		if (v.validate(s, false)) {
		    cnt++;
		}
		s.incIndex();
	    }
	    // Ein Eintrag in mutl reicht, um die Fehlersuche zu einer
	    // grammatikalisch unmoeglichen Lage zu halten.
	    if (cnt > 1) {
		mult.add(v);
	    }
	    if (cnt == 1) {
		vl.add(v);
	    }
	}

	// Werden jetzt genau passende Styles gefunden und verbraucht, so ist
	// dies unabhaengig von der Reihenfolge der Styles eindeutig.

	// TODO: es ist moeglich, dass ein Pattern eindeutig ist, aber
	// zwei Var/Grp/etc. hintereinander stolpern. Dass muss bei der
	// Validierung noch beruecksichtigt werden. So etwas sollte nur
	// mit Vorsicht angewendet werden.

	int vlSize = vl.size();
	// Wenn der Grup selbst auch Grup enthalten darf, wird es hier abgefangen.
	// Infinite Loop verhindern.
	int mSize = mult.size();
	// Fails when no validator matches anywhere ahead.
	if (vlSize == 0 && mSize == 0) {
	    return false;
	}

	boolean lok = true;
	int cntVl;
	int cntMu;

	// Tokens verbrauchen solange uneindeutige Pattern da sind und
	// nichts konsumiert wird.
	while (vl.size() > 0 || (mult.size() > 0 && !validObj.isDone())) {
	    boolean found = false;
	    for (CssValidator cv : vl) {
		int oldInd = validObj.getIndex();

		if (cv.validate(validObj, strict)) {
		    found = true;
		    if (oldInd > ind) {
			if (!validObj.determineDelimiterBefore(oldInd, ' ')) {
			    if (CssData.isDebug()) {
				System.out.println(this + " found " + validObj.getCurrentItem() + " false (Delimiter)");
			    }
			    return false;
			}
		    }
		    // Removing during for-each is followed directly by break, which avoids
		    // ConcurrentModificationException.
		    vl.remove(cv);
		    break;
		}
	    }
	    if (!found) {
		for (CssValidator cv : mult) {
		    int oldInd = validObj.getIndex();

		    if (cv.validate(validObj, strict)) {
			found = true;
			if (oldInd > ind) {
			    if (!validObj.determineDelimiterBefore(oldInd, ' ')) {
				if (CssData.isDebug()) {
				    System.out.println("->" + this + " found " + validObj.getCurrentItem() + " false (Delimiter)");
				}
				return false;
			    }
			}
			mult.remove(cv);
			break;
		    }
		}
	    }

	    if (validObj.isDone()) {
		return true;
	    }

	    if (!found) {
		break;
	    }
	}
	cntVl = vl.size();
	cntMu = mult.size();

	// Obwohl es ambig ist, kann trotzdem weitergemacht werden.
	if (cntVl == vlSize && cntMu == mSize) {
	    lok = false;
	}

	if (CssData.isDebug() && lok == false) {
	    System.out.println("->" + this + " found " + validObj.getCurrentItem() + " false (no match)");
	}

	return lok;
    }

    @Override
    public String toString() {
	return "OrAvoidAmbi[" + validators + "]";
    }
}
