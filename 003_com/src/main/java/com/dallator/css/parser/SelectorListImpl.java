package com.dallator.css.parser;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ConditionalSelectorImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorConstants;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;

import java.util.ArrayList;

/**
 * Collection of selectors for the css stylesheet. Sub classes can be restricted
 * to special types of selectors.
 */
public class SelectorListImpl implements SelectorList, Cloneable {
	protected final ArrayList<Selector> selectors;

	protected final boolean allowPseudoElements;
	
	/**
	 * Checks whether a given selector is a pseudo element.
	 *  
	 * @param selector Selector to check.
	 * @return true if the selector is a pseudo element, false otherwise.
	 */
	private static boolean isPseudoElementSelector(Selector selector) {

		// check for simple type
		if (selector.getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
			return true;
		}

		// check for pseudo element as pseudo class
		if (selector instanceof ConditionalSelectorImpl) {
			// Pseudo elements written as pseudo classes are matched case-insensitively against the
			// known pseudo element names.
			ConditionalSelectorImpl condSelect = (ConditionalSelectorImpl) selector;
			PseudoClassCombination pcc = condSelect.getPseudoClass();
			if (pcc != null) {
				String[] pseudoClassNames = pcc.getPseudoClassNames();
				for (String pseudoClassName : pseudoClassNames) {
					for (String element : SelectorConstants.PSEUDO_ELEMENTS) {
						if (pseudoClassName.equalsIgnoreCase(element)) {
							return true;
						}
					}
				}
			}
		}

		// check for nested selector lists
		if (selector instanceof ExtendedSimpleSelector) {
			ExtendedSimpleSelector extSelect = (ExtendedSimpleSelector) selector;
			// A nested list reports only its cached flag, so it counts pseudo elements that were
			// accepted by its own add.
			if (extSelect.getSelectorList() != null) {
				return extSelect.getSelectorList().containsPseudoElement();
			}
		}

		return false;
	}
	
	private CSSStyleRuleImpl parentRule;

    /**
     * Never reset once set. It can only become true in a list that allows pseudo elements.
     */
    private boolean hasPseudoElement = false;
	   
    /**
     * Creates a new selector list.
     */
	public SelectorListImpl() {
		// Capacity 1, pseudo elements allowed.
		this(1, true);
	}

	/**
	 * Creates a new selector list.
	 * 
	 * @param allowPseudoElements
	 *            Allow pseudo elements in this selector list.
	 */
	public SelectorListImpl(boolean allowPseudoElements) {
		this(1, allowPseudoElements);
	}

	/**
	 * Creates a new selector list.
	 * 
	 * @param capacity
	 *            Pre-defined capacity of this list.
	 */
	protected SelectorListImpl(int capacity) {
		this(capacity, true);
	}
		
	/**
	 * Creates a new selector list.
	 * 
	 * @param capacity
	 *            Pre-defined capacity of this list.
	 * @param allowPseudoElements
	 *            Allow pseudo elements in this selector list.
	 */
	protected SelectorListImpl(int capacity, boolean allowPseudoElements) {
		this.selectors = new ArrayList<Selector>(capacity);
		this.allowPseudoElements = allowPseudoElements;
	}
	
	/**
	 * Returns the number of selectors in this selector list.
	 * 
	 * @see com.dallator.w3c.css.sac.SelectorList#getLength()
	 */
	@Override
	public int getLength() {
		return selectors.size();
	}

	/**
	 * Returns an element from this list.
	 * 
	 * @see com.dallator.w3c.css.sac.SelectorList#item(int)
	 */
	@Override
	public Selector item(int index) {
		return selectors.get(index);
	}

	/**
	 * Adds a selector to this selector list.
	 * 
	 * @param selector
	 *            Selector to add.
	 */
	public void add(Selector selector) {
		
		boolean containsPseudoElement = false;

		// The scan is skipped once a pseudo element is recorded. That happens only when they are
		// allowed, so filtering is unaffected.
		if(!hasPseudoElement) {
			if (isPseudoElementSelector(selector)) {
				containsPseudoElement = true;
			}
		}
		
		// A selector with a pseudo element is dropped without error when the list disallows them.
		if (allowPseudoElements || !containsPseudoElement) {
			hasPseudoElement = hasPseudoElement || containsPseudoElement;
			// Each selector must be an ExtendedSimpleSelector. Any other type is appended and then
			// fails the cast with ClassCastException.
			selectors.add(selector);
            ((ExtendedSimpleSelector) selector).setSelectorList(this);
		}	
	}

	/**
	 * Checks whether this selector list contains pseudo elements.
	 * @return  True if this selector list contains pseudo elements, false otherwise.
	 */
	private boolean containsPseudoElement() {
        return hasPseudoElement;
	}

    public CSSStyleRuleImpl getParentRule() {
    	return parentRule;
    }

    public void setParentRule(CSSStyleRuleImpl parentRule) {
    	this.parentRule = parentRule;
    }
    
	/**
	 * Returns a simple string representation of this selector list.
	 * This method returns the string created calling each selector's
	 * toString method separated by ', '.
	 */
	@Override
	public String toString() {
		StringBuilder selectorList = new StringBuilder();
		int len = getLength();
		for (int i = 0; i < len; i++) {
			selectorList.append(item(i).toString());
			// Separator only between items. An empty list yields "".
			if (i < len - 1) {
				selectorList.append(", ");
			}
		}
		return selectorList.toString();
	}
	
}
