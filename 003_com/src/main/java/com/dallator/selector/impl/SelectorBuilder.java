/*
 * Implements the selector factory by building this package's classes: type, synthetic,
 * pseudo-element, conditional, descendant, child, direct-adjacent and general-sibling selectors.
 * Kinds without a class here (any-node, root, negation, text, CDATA, processing-instruction and
 * comment selectors) throw CSSException with SAC_NOT_SUPPORTED_ERR instead of returning a value.
 */
package com.dallator.selector.impl;

import com.dallator.style.factory.SelectorFactory;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CharacterDataSelector;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.css.sac.NegativeSelector;
import com.dallator.w3c.css.sac.ProcessingInstructionSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

/**
 * The implementation of SAC ({@link com.dallator.w3c.css.sac}) specific builder interface for creating Selector
 * instances such as {@link TypeSelector}.
 */
public class SelectorBuilder implements SelectorFactory {

	@Override
	public ConditionalSelector createConditionalSelector(SimpleSelector simpleSelector, Condition condition)
		throws CSSException {
		return new SimpleConditionalSelector(simpleSelector, condition);
	}

	@Override
	public SimpleSelector createAnyNodeSelector() throws CSSException {
		// Like each unsupported factory method here, this throws rather than returning null.
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	@Override
	public SimpleSelector createRootNodeSelector() throws CSSException {
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	@Override
	public NegativeSelector createNegativeSelector(SimpleSelector ticketTypeSelector)
		throws CSSException {
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	@Override
	public ElementSelector createElementSelector(String namespaceURI, String localName)
		throws CSSException {
		// Delegates with a null locator, so selectors made this way carry no source position.
		return createNamedElementSelector(namespaceURI, localName, (Locator) null);
	}

	@Override
	public ElementSelector createNamedElementSelector(String namespaceURI, String localName, Locator location)
		throws CSSException {
		// TypeSelector takes the local name first and the namespace URI second, the reverse of
		// this method's parameter order.
		TypeSelector element = new TypeSelector(localName, namespaceURI);
		element.setLocator(location);
		return element;
	}

	@Override
	public ElementSelector createSyntheticElementSelector() throws CSSException {
		// The result has no name or namespace and serializes to an empty string.
		return new SyntheticElementSelector();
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
	public ProcessingInstructionSelector createProcessingInstructionSelector(String target, String data)
		throws CSSException {
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	@Override
	public CharacterDataSelector createCommentSelector(String data) throws CSSException {
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	@Override
	public ElementSelector createPseudoElementSelector(String namespaceURI, String localName)
		throws CSSException {
		// Delegates with no locator and without the pseudo-element mark, so "before" serializes as
		// ":before".
		return createPseudoElementSelector(namespaceURI, localName, null, false);
	}

	@Override
	public ElementSelector createPseudoElementSelector(String namespaceURI, String localName, Locator location,
		boolean markAsPseudoElement) throws CSSException {
		if (namespaceURI != null) {
			// Namespaced pseudo-elements are rejected before any selector is created.
			throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
		}
		PseudoElementSelector pseudoSelector = new PseudoElementSelector(localName);
		pseudoSelector.setLocator(location);
		// The selector is marked only on request; a marked one serializes with "::".
		if (markAsPseudoElement)
			pseudoSelector.markAsPseudoElement();
		return pseudoSelector;
	}

	@Override
	public DescendantSelector createDescendantSelector(Selector parent, SimpleSelector simpleSelector)
		throws CSSException {
		return new DescendantCombinatorSelector(parent, simpleSelector);
	}

	@Override
	public DescendantSelector createChildSelector(Selector parent, SimpleSelector simpleSelector)
		throws CSSException {
		// The result writes " > " between parent and child.
		return new ChildSelector(parent, simpleSelector);
	}

	@Override
	public SiblingSelector createDirectAdjacentSelector(short nodeType, Selector child, SimpleSelector directAdjacent)
		throws CSSException {
		// nodeType is passed through unchanged; the result writes " + " between its parts.
		return new DirectAdjacentSelector(nodeType, child, directAdjacent);
	}

	@Override
	public SiblingSelector createGeneralSiblingSelector(short nodeType, Selector child, SimpleSelector sibling)
		throws CSSException {
		// The result writes " ~ " between its parts, and its locator is taken from the preceding
		// selector when that selector has one.
		return new GeneralSiblingSelector(nodeType, child, sibling);
	}
}
