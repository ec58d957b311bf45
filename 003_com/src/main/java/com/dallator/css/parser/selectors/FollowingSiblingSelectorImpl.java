/*
 * Models the subsequent-sibling combinator, A ~ B, on top of RelationshipSelector. The related
 * selector is the left side, the main selector is the sibling being matched, and the node type is
 * stored as given. Its selector type is the code defined here, and it always counts as context
 * dependent.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

public class FollowingSiblingSelectorImpl extends RelationshipSelector implements SiblingSelector, Serializable {
	public static final short SAC_FOLLOWING_SIBLING_SELECTOR = 9001;

    private final short nodeType;

    public FollowingSiblingSelectorImpl(final short nodeType, final Selector selector, final SimpleSelector sibling) {
         super(selector, sibling);
        this.nodeType = nodeType;
    }

    @Override
    public short getSelectorType() {
            return SAC_FOLLOWING_SIBLING_SELECTOR;
        }

    @Override
    public short getNodeType() {
         return nodeType;
    }

    @Override
    public Selector getSelector() {
        return getRelatedSelector();
    }

    @Override
    public SimpleSelector getSiblingSelector() {
        return getMainSelector();
    }

    /**
     * Matching depends on the element's preceding siblings, not on the element alone.
     */
    @Override
	public final boolean isContextDependentSelector() {
		return true;
	}

	@Override
	String combinator() {
		return " ~ ";
	}
}
