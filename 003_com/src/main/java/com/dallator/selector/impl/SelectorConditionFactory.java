/*
 * Builds the concrete condition objects a CSS parser asks for through the SAC condition factory
 * interface and its extensions. Each create method either returns a new condition of the matching
 * class, with the locator attached where one is given, or throws a not-supported CSSException.
 * Attribute create methods delegate to public build methods that take an extra Boolean case flag,
 * which the SAC entry points pass as null. The quirks mode and context element given at
 * construction reach only the conditions made by createPseudoClassCondition.
 */
package com.dallator.selector.impl;

import com.dallator.cssom.sac.ExtendedConditionFactory;
import com.dallator.css.parser2.SelectorGroup;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ContentCondition;
import com.dallator.w3c.css.sac.LangCondition;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.css.sac.NegativeCondition;
import com.dallator.w3c.css.sac.PositionalCondition;
import com.dallator.w3c.css.sac.SelectorList;

import org.w3c.dom.Element;

public class SelectorConditionFactory implements ExtendedConditionFactory
{
  /**
   * With the no-argument constructor both fields keep these defaults: false and null.
   */
  private boolean quirksMode = false;
  private Element contextElement = null;

  public SelectorConditionFactory()
  {
    // no-op
  }

  public SelectorConditionFactory(boolean quirksMode, Element contextElement)
  {
    super();
    this.quirksMode = quirksMode;
    this.contextElement = contextElement;
  }

  @Override
  public CombinatorCondition createAndCondition(Condition firstCondition, Condition secondCondition) throws CSSException
  {
    // AndCondition casts both arguments, so each must be an AbstractCondition.
    return new AndCondition(firstCondition, secondCondition);
  }

  @Override
  public CombinatorCondition createOrCondition(Condition firstCondition, Condition secondCondition) throws CSSException
  {
    // This and the negative, positional, only-child, only-type and content methods always throw
    // SAC_NOT_SUPPORTED_ERR; the selector-list methods below build the :not, :is, :where and
    // matches forms.
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  @Override
  public NegativeCondition createNegativeCondition(Condition condition) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  @Override
  public PositionalCondition createPositionalCondition(int position, boolean typeCondition, boolean type) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  @Override
  public AttributeCondition createAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    // SAC entry point: passes null as the case flag to the matching build method.
    return buildAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    // Plain attribute conditions use AbstractAttributeCondition directly, while each other
    // operator has its own subclass.
    return new AbstractAttributeCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createIdCondition(String value) throws CSSException
  {
    // Delegates with a null locator; the LangCondition overload below works the same way.
    return createIdCondition(value, null);
  }

  @Override
  public AttributeCondition createIdCondition(String value, Locator locator) throws CSSException
  {
    IdCondition idCondition = new IdCondition(value);
    idCondition.setLocator(locator);
    return idCondition;
  }

  @Override
  public LangCondition createLangCondition(String lang) throws CSSException
  {
    return createLangCondition(lang, null);
  }

  @Override
  public LangCondition createLangCondition(final String lang, Locator locator) throws CSSException
  {
    LangSelectorCondition langSelectorCondition = new LangSelectorCondition(lang);
    langSelectorCondition.setLocator(locator);
    return langSelectorCondition;
  }

  @Override
  public AttributeCondition createOneOfAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    // Every create/build pair follows this pattern. Note that value and specified swap places
    // between the build signature and the constructor it calls.
    return buildOneOfAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildOneOfAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    return new OneOfAttributeCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createBeginHyphenAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    return buildBeginHyphenAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildBeginHyphenAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    return new AttributeDashMatchCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createPrefixAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    return buildPrefixAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildPrefixAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    return new AttributePrefixCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createSuffixAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    return buildSuffixAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildSuffixAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    return new AttributeSuffixCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createSubstringAttributeCondition(String localName, String namespaceURI, boolean specified, String value) throws CSSException
  {
    return buildSubstringAttributeCondition(localName, namespaceURI, specified, value, null);
  }

  public AttributeCondition buildSubstringAttributeCondition(String localName, String namespaceURI, boolean specified, String value, Boolean quirksFlag) throws CSSException
  {
    return new SubstringAttributeCondition(localName, namespaceURI, value, specified, quirksFlag);
  }

  @Override
  public AttributeCondition createClassCondition(final String namespace, final String value) throws CSSException
  {
    return createClassCondition(namespace, value, null);
  }

  @Override
  public AttributeCondition createClassCondition(final String namespace, final String value, Locator locator) throws CSSException
  {
    // Arguments are reordered: this method takes namespace then value, while ClassCondition takes
    // value then namespace.
    ClassCondition classCondition = new ClassCondition(value, namespace);
    classCondition.setLocator(locator);
    return classCondition;
  }

  @Override
  public AttributeCondition createPseudoClassCondition(String namespaceURI, String pseudoName) throws CSSException
  {
    // The two-argument form makes a plain pseudo-class with no locator that is not a
    // pseudo-element.
    return createPseudoClassCondition(namespaceURI, pseudoName, null, false);
  }

  @Override
  public PseudoClassCondition createPseudoClassCondition(String namespaceURI, String pseudoName, Locator location, boolean pseudoElement) throws CSSException
  {
    // Built with the factory's quirks mode and context element. Pseudo-element status is applied
    // afterwards through markAsPseudoElement rather than through the constructor.
    PseudoClassCondition pseudoClassCondition = new PseudoClassCondition(pseudoName, null, quirksMode, false, contextElement);
    pseudoClassCondition.setLocator(location);
    if (pseudoElement)
    {
      pseudoClassCondition.markAsPseudoElement();
    }
    return pseudoClassCondition;
  }

  @Override
  public Condition createOnlyChildCondition() throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  @Override
  public Condition createOnlyTypeCondition() throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  @Override
  public ContentCondition createContentCondition(String data) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public SelectorListCondition createIsSelectorCondition(SelectorList selectors, Locator location)
  {
    // The list must be a SelectorGroup or the cast fails. The locator is set only when one is
    // given, whereas the id, class and pseudo-class methods set it even when it is null.
    SelectorListCondition condition = new SelectorListCondition(SelectorConditionTypes.isSelectorType, (SelectorGroup) selectors);
    if (location != null)
    {
      condition.setLocator(location);
    }
    return condition;
  }

  public SelectorListCondition createWhereSelectorCondition(SelectorList selectors, Locator location)
  {
    // Same as createIsSelectorCondition but with the where type, which is written as :where(...)
    // and always has null specificity.
    SelectorListCondition condition = new SelectorListCondition(SelectorConditionTypes.whereSelectorType, (SelectorGroup) selectors);
    if (location != null)
    {
      condition.setLocator(location);
    }
    return condition;
  }

  public SelectorListCondition createMatchesSelectorCondition(SelectorList selectors, Locator location)
  {
    // The matches type is written as :-ro-matches(...) and takes its specificity from the first
    // selector in the list.
    SelectorListCondition condition = new SelectorListCondition(SelectorConditionTypes.matchesSelectorType, (SelectorGroup) selectors);
    if (location != null)
    {
      condition.setLocator(location);
    }
    return condition;
  }

  public SelectorListCondition createNotSelectorCondition(SelectorList selectors, Locator location)
  {
    // The not type is written as :not(...) and also takes its specificity from the first selector
    // only.
    SelectorListCondition condition = new SelectorListCondition(SelectorConditionTypes.notSelectorType, (SelectorGroup) selectors);
    if (location != null)
    {
      condition.setLocator(location);
    }
    return condition;
  }

  public PseudoClassCondition createNamespacedCondition(String pseudoName, String namespaceURI, boolean pseudoElement, Locator location) throws CSSException
  {
    // Unlike createPseudoClassCondition, this keeps the namespace, passes pseudo-element status to
    // the constructor, and uses false for quirks mode and no context element.
    PseudoClassCondition pseudoClassCondition = new PseudoClassCondition(pseudoName, namespaceURI, false, pseudoElement, null);
    pseudoClassCondition.setLocator(location);
    return pseudoClassCondition;
  }
}
