/*
 * Implements the SAC SelectorFactory interface by wrapping the parser's arguments in this
 * package's selector objects, which SelectorEvaluator later matches. Conditional, element,
 * descendant, child and sibling selectors are built directly from the arguments. Requests for
 * any-node, root, text, CDATA, processing-instruction and comment selectors always throw a
 * CSSException with SAC_NOT_SUPPORTED_ERR.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CharacterDataSelector;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.NegativeSelector;
import com.dallator.w3c.css.sac.ProcessingInstructionSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorFactory;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

public class SelectorFactoryImpl implements SelectorFactory {

    @Override
    public ConditionalSelector createConditionalSelector(SimpleSelector selector, Condition cond) throws CSSException {
        return new ConditionalSelectorImpl(selector, cond);
    }

    @Override
    public SimpleSelector createAnyNodeSelector() throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public SimpleSelector createRootNodeSelector() throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    /**
     * Negation is built as a condition object and works only with ExtendedSelector arguments; any
     * other selector raises a not-supported error.
     */
    @Override
    public NegativeSelector createNegativeSelector(SimpleSelector selector) throws CSSException {
        if (selector instanceof ExtendedSelector) {
            return new NegativeConditionImpl((ExtendedSelector) selector);
        }
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public ElementSelector createElementSelector(String namespaceURI, String tagName) throws CSSException {
        return new ElementSelectorImpl(namespaceURI, tagName);
    }

    @Override
    public CharacterDataSelector createTextNodeSelector(String data) throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public CharacterDataSelector createCDataSectionSelector(String data) throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public ProcessingInstructionSelector createProcessingInstructionSelector(String target, String data) throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public CharacterDataSelector createCommentSelector(String data) throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    /**
     * Only pseudo-elements without a namespace URI are accepted; the name alone is kept.
     */
    @Override
    public ElementSelector createPseudoElementSelector(String namespaceURI, String pseudoName) throws CSSException {
        if (namespaceURI != null) {
            throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
        }
        return new PseudoElementSelectorImpl(pseudoName);
    }

    @Override
    public DescendantSelector createDescendantSelector(Selector parent, SimpleSelector descendant) throws CSSException {
        return new DescendantSelectorImpl(parent, descendant);
    }

    @Override
    public DescendantSelector createChildSelector(Selector parent, SimpleSelector child) throws CSSException {
        return new ChildSelectorImpl(parent, child);
    }

    /**
     * The combinator code is passed through unchanged to the selector object.
     */
    @Override
    public SiblingSelector createDirectAdjacentSelector(short combinator, Selector child, SimpleSelector directAdjacent) throws CSSException {
        return new DirectAdjacentSelectorImpl(combinator, child, directAdjacent);
    }

    /**
     * Builds the selector for the general sibling combinator; SelectorEvaluator checks it against
     * every preceding element sibling, not just the nearest one.
     */
    public SiblingSelector createGeneralSiblingSelector(short combinator, Selector child, SimpleSelector directAdjacent) {
        return new FollowingSiblingSelectorImpl(combinator, child, directAdjacent);
    }
}
