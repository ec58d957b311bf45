/*
 * Builds the SAC selector objects implemented in this package, handing each request to the
 * matching implementation class. Conditional, element, descendant, child and direct adjacent
 * selectors are built for any arguments. Negation needs an ExtendedSelector argument, and
 * pseudo-elements need a null namespace. Every other factory method, and those two failing cases,
 * throw CSSException with SAC_NOT_SUPPORTED_ERR, so a parser using this factory gets an exception
 * rather than a selector object for such input.
 */
package com.dallator.css.parser.selectors;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CharacterDataSelector;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.ProcessingInstructionSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorFactory;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;

public class SelectorFactoryImpl implements SelectorFactory {

    @Override
    public ConditionalSelector createConditionalSelector(SimpleSelector simpleSelector, Condition condition) 
            throws CSSException {
        return new ConditionalSelectorImpl(simpleSelector, condition);
    }

    /**
     * Any-node, root, text, CDATA, processing-instruction and comment selectors have no
     * implementation here and always throw.
     */
    @Override
    public SimpleSelector createAnyNodeSelector() throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public SimpleSelector createRootNodeSelector() throws CSSException {
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public NegativeSelector createNegativeSelector(SimpleSelector simpleSelector) throws CSSException {
        // Only ExtendedSelector instances can be negated, since NegativeConditionImpl takes that
        // type; anything else is rejected.
        if (simpleSelector instanceof ExtendedSelector) {
            return new NegativeConditionImpl((ExtendedSelector)simpleSelector);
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

    @Override
    public ElementSelector createPseudoElementSelector(String namespaceURI, String pseudoName) throws CSSException {
        // Pseudo-elements are accepted only without a namespace; a non-null URI is rejected.
        if (namespaceURI == null) {
            return new PseudoElementSelectorImpl(pseudoName);
        }
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    @Override
    public DescendantSelector createDescendantSelector(Selector parent, SimpleSelector descendant) throws CSSException {
        // Descendant and child selectors share the SAC DescendantSelector type and differ only in
        // the implementation class.
        return new DescendantSelectorImpl(parent, descendant);
    }

    @Override
    public DescendantSelector createChildSelector(Selector parent, SimpleSelector child) throws CSSException {
        return new ChildSelectorImpl(parent, child);
    }

    @Override
    public SiblingSelector createDirectAdjacentSelector(short nodeType, Selector child, SimpleSelector directAdjacent) 
            throws CSSException {
        // The node type is passed unchanged to the adjacent-selector implementation.
        return new DirectAdjacentSelectorImpl(nodeType, child, directAdjacent);
    }
}
