/*
 * Matches the " ~ " relationship: an element is covered when some preceding element sibling
 * matches the related selector. coversRelationship walks backwards through ModificationData, which
 * is handed the mutation event. selectMainElements walks forwards with plain DOM calls and
 * collects the later siblings that match the main selector.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Implementation of SiblingSelector.
 *
 */
public class FollowingSiblingSelectorImpl extends RelationshipSelector implements SiblingSelector, Serializable {

    /**
     * Specified node type.
     */
    private final short nodeType;


    /**
     * Additional selector type for these selectors.
     */
    public final static short SAC_FOLLOWING_SIBLING_SELECTOR = 9001;


    /**
     * Constructor.
     *
     * @param nodeType Specified node type.
     * @param parentSelector Related selector
     * @param childSelector Sibling selector
     */
    public FollowingSiblingSelectorImpl(short nodeType, Selector parentSelector, SimpleSelector childSelector) {
        // RelationshipSelector keeps both selectors; getSelector returns the related one and
        // getSiblingSelector returns the main one.
        super(parentSelector, childSelector);
        this.nodeType = nodeType;
    }


    /* (non-Javadoc)
     * @see org.w3c.css.sac.Selector#getSelectorType()
     */
    public short getSelectorType() {
        // Reports the class's own constant, 9001, rather than a type value defined by SAC.
        return SAC_FOLLOWING_SIBLING_SELECTOR;
    }

    public short getNodeType() {
        return nodeType;
    }

    public Selector getSelector() {
        return getRelatedSelector();
    }


	public SimpleSelector getSiblingSelector() {
		return getMainSelector();
	}


	/* (non-Javadoc)
	 * @see com.dallator.css.parser.selectors.AbstractSelector#isContextDependentSelector()
	 */
	public final boolean isContextDependentSelector() {
		// A match depends on other siblings, not only on the element itself.
		return true;
	}
	

	/**
	 * Despite its name, parent is the candidate element whose earlier siblings are tested.
	 */
	boolean coversRelationship(Element parent, MutationEvent event, CSSConfiguration config, Map context, String pseudoElement) {
		return coversPreviousSibling(parent, event, config, context, pseudoElement);
	}


	// Checks all preceding element siblings against the related selector.
	private final boolean coversPreviousSibling(Element parent, MutationEvent event, CSSConfiguration config, Map<?,?> context, String pseudoElement) {
		Node sibling = parent;
		while (true) {
			// Skips text, comment and other non-element nodes.
			do {
				sibling = ModificationData.getPreviousSibling(event, sibling);
			} while ((sibling != null) && (sibling.getNodeType() != Node.ELEMENT_NODE));
			if (sibling == null)
				return false;
			// The first matching sibling is enough; otherwise the walk goes on until no siblings
			// are left.
			if (getRelatedSelector().coversNode((Element) sibling, event, config, context, pseudoElement))
				return true;
		}
	}

	
	/**
	 * Collects every later element sibling of the given element that the main selector covers.
	 * ensureSet creates the set only on the first hit, so a null input comes back null when
	 * nothing matches.
	 */
	Set selectMainElements(Element parent, MutationEvent event, CSSConfiguration config, Map config2, String pseudoElement, Set set) {
		Node sibling = parent;
		while (true) {
			do {
				sibling = sibling.getNextSibling();
			} while ((sibling != null) && (sibling.getNodeType() != Node.ELEMENT_NODE));
			if (sibling == null)
				return set;
			// Siblings already in the set are not tested again.
			if (((set == null) || !set.contains(sibling))
					&& getMainSelector().coversNode((Element) sibling, event, config, config2, pseudoElement)) {
				set = ensureSet(set);
				set.add(sibling);
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.dallator.css.parser.selectors.RelationshipSelector#getOperatorString()
	 */
	String getOperatorString() {
		return " ~ ";
	}

}
