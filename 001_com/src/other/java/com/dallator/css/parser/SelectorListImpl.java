/*
 * Holds the selectors of one style rule and tests them against DOM elements, treating the list as
 * an OR of its selectors. add gives each selector a back-reference to this list. coversNode checks
 * a single element. selectNodes walks a subtree depth-first and gathers the matching elements.
 * coversTree stops at the first match anywhere in the subtree.
 */
package com.dallator.css.parser;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Simple array-list based selector list implementation plus matching methods.
 */
public class SelectorListImpl
	implements SelectorList, Cloneable {

	/**
	 * Both add and coversNode cast entries to ExtendedSimpleSelector, so every stored selector
	 * must be one.
	 */
	protected ArrayList _selectors;
    /**
     * Owning rule; null until setParentStyleRule is called from this package or a subclass.
     */
    private CSSStyleRuleImpl parentStyleRule;

	public SelectorListImpl() {
		_selectors = new ArrayList(1);
	}

	public int getLength() {
		return _selectors.size();
	}

	public Selector item(int _index) {
		return (Selector)_selectors.get(_index);
	}

    /**
     * The selector is stored before the cast, so a non-ExtendedSimpleSelector stays in the list
     * even though ClassCastException is thrown.
     */
    public void add(Selector selector) {
        _selectors.add(selector);
        ((ExtendedSimpleSelector)selector).setSelectorList(this);
    }

    public CSSStyleRuleImpl getParentStyleRule() {
        return parentStyleRule;
    }

    protected void setParentStyleRule(CSSStyleRuleImpl parentStyleRule) {
        this.parentStyleRule = parentStyleRule;
    }

    public String toString() {
    	StringBuffer result = new StringBuffer();
    	int length = getLength();
    	for (int i=0; i<length; i++) {
    		result.append(item(i).toString());
    		if (i<length-1)
    			result.append(", ");
    	}
    	return result.toString();
    }

	/**
	 * Returns on the first matching selector in list order; an empty list matches nothing.
	 */
	public final boolean coversNode(Element element, CSSConfiguration configuration, Map parameters, String pseudoElement) {
		int length = getLength();
		for (int i=0; i<length; i++)
			if (((ExtendedSimpleSelector)item(i)).coversNode(element, configuration, parameters, pseudoElement)) {
				return true;
			}
		return false;
	}

	public final Set selectNodes(Element scope, CSSConfiguration configuration, Map parameters, String pseudoElement, boolean stopAtFirst) {
		// A null scope gives null. A scope with no matches also gives null, because collectNodes
		// creates the set only on the first hit.
		return scope != null ? collectNodes(scope, configuration, parameters, pseudoElement, null, stopAtFirst) : null;
	}

	/**
	 * Pre-order walk in document order; the one set is passed down and handed back so that any
	 * call can create it.
	 */
	private Set collectNodes(Element element, CSSConfiguration configuration, Map parameters, String pseudoElement, Set collectedSet, boolean stopAtFirst) {
		if (coversNode(element, configuration, parameters, pseudoElement)) {
			if (collectedSet == null)
				collectedSet = new HashSet();
			collectedSet.add(element);
			// stopAtFirst skips only the matched element's own children. The caller's loop still
			// visits later siblings, so two matching siblings are both collected.
			if (stopAtFirst)
				return collectedSet;
		}
		// Only element children are visited; text and comment nodes are skipped.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				collectedSet = collectNodes((Element)child, configuration, parameters, pseudoElement, collectedSet, stopAtFirst);
		return collectedSet;
	}

    /**
     * Same pre-order walk as collectNodes, but it returns true at the first match instead of
     * building a set.
     */
    public boolean coversTree(Element element, CSSConfiguration configuration, Map parameters, String pseudoElement) {
        if (coversNode(element, configuration, parameters, pseudoElement))
            return true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && coversTree((Element) child, configuration, parameters, pseudoElement))
                return true;
        return false;
    }
}
