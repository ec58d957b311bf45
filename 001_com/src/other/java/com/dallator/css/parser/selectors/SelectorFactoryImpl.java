/*
 * Builds SAC selector objects for a CSS parser. Element, pseudo-element, conditional, descendant,
 * child and direct-adjacent selectors are wrapped in this package's implementation classes.
 * Any-node, root-node, text, CDATA, processing-instruction and comment selectors are rejected with
 * a not-supported CSSException. Negation works only for selectors of this package's
 * ExtendedSelector type.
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

/**
 * Implementation of the SelectorFactory interface
 */
public class SelectorFactoryImpl implements SelectorFactory {

  public ConditionalSelector createConditionalSelector(SimpleSelector selector, Condition condition) throws CSSException {
    return new ConditionalSelectorImpl(selector, condition);
  }
  /**
   * Any-node and root-node selectors are not supported, so a parser that reaches one fails with
   * SAC_NOT_SUPPORTED_ERR.
   */
  public SimpleSelector createAnyNodeSelector() throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  public SimpleSelector createRootNodeSelector() throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  /**
   * Only an ExtendedSelector can be negated. It is wrapped in NegativeConditionImpl, which serves
   * as the returned NegativeSelector. Any other selector type throws not-supported.
   */
  public NegativeSelector createNegativeSelector(SimpleSelector selector) throws CSSException {
    if (selector instanceof ExtendedSelector) {
      return new NegativeConditionImpl((ExtendedSelector)selector);
    }
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  public ElementSelector createElementSelector(String namespaceURI, String tagName) throws CSSException {
    return new ElementSelectorImpl(namespaceURI, tagName);
  }
  /**
   * Selectors that match character data by content are not supported. This holds for text, CDATA,
   * processing-instruction and comment nodes alike.
   */
  public CharacterDataSelector createTextNodeSelector(String data) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  public CharacterDataSelector createCDataSectionSelector(String data) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  public ProcessingInstructionSelector createProcessingInstructionSelector(String target, String data) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  public CharacterDataSelector createCommentSelector(String data) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
  /**
   * Pseudo-elements are accepted only without a namespace. A non-null namespaceURI throws;
   * otherwise only the tag name is kept.
   */
  public ElementSelector createPseudoElementSelector(String namespaceURI, String tagName) throws CSSException {
    if(namespaceURI != null) {
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }
    return new PseudoElementSelectorImpl(tagName);
  }
  public DescendantSelector createDescendantSelector(Selector parent, SimpleSelector descendant) throws CSSException {
    return new DescendantSelectorImpl(parent, descendant);
  }
  public DescendantSelector createChildSelector(Selector parent, SimpleSelector child) throws CSSException {
    return new ChildSelectorImpl(parent, child);
  }
  /**
   * The node type is passed through unchanged to the adjacent-selector implementation.
   */
  public SiblingSelector createDirectAdjacentSelector(short nodeType, Selector child, SimpleSelector directAdjacent) throws CSSException {
    return new DirectAdjacentSelectorImpl(nodeType, child, directAdjacent);
  }
}
