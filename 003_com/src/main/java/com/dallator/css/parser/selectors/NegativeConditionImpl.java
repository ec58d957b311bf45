/*
 * Represents :not() over one or more selectors, serving as both the SAC negative condition and the
 * SAC negative selector. The three constructors fill one array of ExtendedSelector, and every
 * query here skips null slots. Specificity is the highest among the alternatives. Each dependency
 * flag is true when any alternative reports it.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.NegativeCondition;
import com.dallator.w3c.css.sac.NegativeSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.util.List;
import java.util.function.Predicate;

public final class NegativeConditionImpl extends ExtendedSelector implements NegativeCondition, NegativeSelector {
    final ExtendedSelector[] selectors;

	public NegativeConditionImpl(final List<ExtendedSelector> cond) {
    	// toArray returns a new array, so later changes to the list do not affect this condition.
    	selectors = cond.toArray(new ExtendedSelector[cond.size()]);
	}

	public NegativeConditionImpl(final SelectorList selectorList) {
		selectors = new ExtendedSelector[selectorList.getLength()];
		// Each slot keeps its list position. An item that is not an ExtendedSelector leaves its
		// slot null.
		for (int i = 0; i < selectorList.getLength(); i++) {
			Selector li = selectorList.item(i);
			if (li instanceof ExtendedSelector) {
				selectors[i] = (ExtendedSelector) li;
			}
		}
	}

    public NegativeConditionImpl(final ExtendedSelector cond) {
     	selectors = new ExtendedSelector[]{cond};
    }

    @Override
    public short getConditionType() {
        return 2;
    }

    @Override
    public short getSelectorType() {
        return 3;
    }

    @Override
    public final Condition getCondition() {
    	// SAC exposes a single negated condition. With several alternatives, or when the only one
    	// is not a Condition, null is returned.
    	if (selectors.length == 1) {
    		ExtendedSelector sel = selectors[0];
    		if (sel instanceof Condition) {
    			return (Condition) sel;
    		}
    	}
		return null;
    }

    @Override
    public final SimpleSelector getSimpleSelector() {
		// Same rule as getCondition, but for a single SimpleSelector alternative.
		if (selectors.length == 1) {
			ExtendedSelector sel = selectors[0];
			if (sel instanceof SimpleSelector) {
				return (SimpleSelector) sel;
			}
		}
		return null;
    }

    /**
     * Returns the highest specificity calculated for the alternative selectors.
     */
    @Override
	public final SpecificityImpl getSpecificity() {
    	// Seeded from the first non-null entry, not from a zero value. Later entries replace it
    	// only when strictly greater, so ties keep the earlier one. With no non-null entry, null
    	// is returned.
    	SpecificityImpl highest = null;
    	for (int i = 0; i < selectors.length; i++) {
    		if (selectors[i] == null) continue;
    		SpecificityImpl spc = selectors[i].getSpecificity();
    		if (highest == null) {
    			highest = spc;
    		} else {
    			if (spc.compareTo(highest) > 0) {
    				highest = spc;
    			}
    		}
    	}
		return highest;
    }

    @Override
	public final boolean isContextDependentSelector() {
		return anyMatch( (sel) -> sel.isContextDependentSelector() );
	}

    @Override
	public boolean isCharacterDataDependentSelector() {
		return anyMatch( (sel) -> sel.isCharacterDataDependentSelector() );
	}

     @Override
	public final boolean isAttributeSelector() {
		return anyMatch( (sel) -> sel.isAttributeSelector() );
	}

	@Override
	public boolean isAttributedRelationshipSelector() {
		return anyMatch( (sel) -> sel.isAttributedRelationshipSelector() );
	}

	/**
	 * Stops at the first non-null entry that passes the test; an empty array gives false.
	 */
	private boolean anyMatch(Predicate<ExtendedSelector> predicate) {
		for (int i = 0; i < selectors.length; i++) {
    		ExtendedSelector sel = selectors[i];
			if (sel != null && predicate.test(sel)) {
    			return true;
    		}
    	}
		return false;
	}

	@Override
	final void appendTo(final StringBuilder buf) {
		buf.append(':').append("not(");
		for (int i = 0; i < selectors.length; i++) {
			ExtendedSelector sel = selectors[i];
			if (i > 0) {
				buf.append(", ");
			}
			// Each entry is appended through its toString, which calls its appendTo. Two entries
			// print as :not(a, b).
			buf.append(sel);
		}
		buf.append(')');
	}
}
