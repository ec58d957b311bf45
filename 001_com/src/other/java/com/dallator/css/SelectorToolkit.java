/*
 * Checks selectors and conditions from the SAC parser for two purposes: getting the pseudo-class
 * combination out of a condition, and deciding whether a selector may appear inside a matches
 * pseudo-class. The validity checks are three mutually recursive overloads for lists, selectors
 * and conditions. A list is checked item by item, and each selector is broken into its simple
 * selector and conditions until it reaches leaf checks. Anything the overloads do not recognise
 * makes the answer false.
 */
package com.dallator.css;

import com.dallator.css.parser.selectors.AndConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.PseudoElementSelectorImpl;

import org.w3c.b.b.t;
import org.w3c.b.b.v;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SimpleSelector;

public class SelectorToolkit
{
	/**
	 * Dispatches on the SAC condition type codes 0 (and) and 10 (pseudo-class), then casts to this
	 * package's implementation classes. A null condition or any other type gives null.
	 */
	public static final PseudoClassCombination getConditionPseudoClass(Condition condition) {
		if (condition != null) {
			switch (condition.getConditionType()) {
			case 0: // and condition
				return ((AndConditionImpl) condition).pseudoClass();
			case 10: // pseudo-class condition
				return ((PseudoClassConditionImpl) condition).pseudoClass();
			}
		}
		return null;
	}

	/**
	 * An empty list gives false, not true; otherwise every item must pass.
	 */
	public static boolean isValidInsideMatchesPseudoClass(SelectorList selectorList) {
		if (selectorList.getLength() > 0) {
			for (int i = 0; i < selectorList.getLength(); i++) {
				if (!isValidInsideMatchesPseudoClass(selectorList.item(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only SAC simple selectors can pass. Descendant and sibling selectors are not SimpleSelector,
	 * so they fall through to false.
	 */
	public static boolean isValidInsideMatchesPseudoClass(Selector selector) {
		if (selector instanceof SimpleSelector) {
			if (selector instanceof ElementSelector) {
				// element and pseudo element
				return !(selector instanceof PseudoElementSelectorImpl);		
			} else if (selector instanceof Condition) {
				// Covers selector objects that also implement Condition; they are checked by the
				// Condition overload.
				return isValidInsideMatchesPseudoClass( (Condition) selector );
			} else if (selector instanceof ConditionalSelector) {
				// Both the subject and its condition must pass, for example an element with a
				// pseudo-class attached.
				ConditionalSelector conditionalSelector = (ConditionalSelector) selector;
				return isValidInsideMatchesPseudoClass(conditionalSelector.getSimpleSelector()) && isValidInsideMatchesPseudoClass( conditionalSelector.getCondition() );
			}
		}
		return false;
	}
	
	public static boolean isValidInsideMatchesPseudoClass(Condition condition) {
		if (condition instanceof CombinatorCondition) {
			// Requires both operand conditions to also be Selector instances; otherwise the casts
			// below throw ClassCastException.
			CombinatorCondition andCondition = (CombinatorCondition) condition;
			// both parts are checked as selectors
			return isValidInsideMatchesPseudoClass((Selector) andCondition.getFirstCondition()) && isValidInsideMatchesPseudoClass((Selector) andCondition.getSecondCondition());
		} else if ( condition instanceof v || condition instanceof t ) {
			// Among the two accepted condition kinds, a PseudoClassConditionImpl passes only when
			// isPseudoClass() is true; any other instance passes.
			if (condition instanceof PseudoClassConditionImpl) {
				return ((PseudoClassConditionImpl) condition).isPseudoClass();
			} else {
				return true;
			}
		}
		// Every other condition kind gives false.
		return false;
	}
	
}
