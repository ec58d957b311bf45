/*
 * Builds the condition objects the SAC parser asks for, mapping each supported kind to its
 * implementation class. Or, positional, only-type and content conditions are refused with a
 * SAC_NOT_SUPPORTED_ERR CSSException, as are negations of conditions that are not ExtendedSelector
 * instances. The specified flag is never passed on, and neither is the namespace URI for
 * pseudo-classes.
 */
package com.dallator.css.parser.selectors;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionFactory;
import org.w3c.css.sac.ContentCondition;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.PositionalCondition;

public class ConditionFactoryImpl implements ConditionFactory {

  /**
   * Used only for pseudo-class conditions; it stays false with the no-argument constructor.
   */
  private boolean caseSensitive = false;

  // constructors
  public ConditionFactoryImpl() {
  }

  public ConditionFactoryImpl(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public CombinatorCondition createAndCondition(Condition endCond1, Condition endCond2) throws CSSException {
    // Both conditions must be ExtendedSelector instances, or AndConditionImpl fails with a
    // ClassCastException.
    return new AndConditionImpl(endCond1, endCond2);
  }

  public CombinatorCondition createOrCondition(Condition endCond1, Condition endCond2) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public NegativeCondition createNegativeCondition(Condition condition) throws CSSException {
    // NegativeConditionImpl needs an ExtendedSelector, so other Condition implementations are
    // rejected with a CSSException instead of failing in a cast.
    if (condition instanceof ExtendedSelector) {
      return new NegativeConditionImpl((ExtendedSelector) condition);
    } else {
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }
  }

  public PositionalCondition createPositionalCondition(int position, boolean type, boolean last) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public AttributeCondition createAttributeCondition(String localName, String namespaceUri, boolean specified, String value) throws CSSException {
    // SAC passes the local name first, while the condition constructors take the namespace URI
    // first; each attribute factory here swaps the order.
    return new AttributeConditionImpl(namespaceUri, localName, value);
  }

  public AttributeCondition createAttributeStartsCondition(String localName, String namespaceUri, boolean specified, String value) throws CSSException {
    return new AttributeExtConditionImpl.AttributeStartsConditionImpl(namespaceUri, localName, value);
  }

  public AttributeCondition createAttributeEndsCondition(String localName, String namespaceUri, boolean specified, String value) throws CSSException {
    return new AttributeExtConditionImpl.AttributeEndsConditionImpl(namespaceUri, localName, value);
  }

  public AttributeCondition createAttributeContainsCondition(String localName, String namespaceUri, boolean specified, String value) throws CSSException {
    return new AttributeExtConditionImpl.AttributeContainsConditionImpl(namespaceUri, localName, value);
  }


  public AttributeCondition createIdCondition(String value) throws CSSException {
    return new IdConditionImpl(value);
  }

  public LangCondition createLangCondition(String lang) throws CSSException {
    return new LangConditionImpl(lang);
  }

  public AttributeCondition createOneOfAttributeCondition(String localName, String namespaceUri, boolean specified, String value) throws CSSException {
    return new OneOfAttributeConditionImpl(namespaceUri, localName, value);
  }

  public AttributeCondition createBeginHyphenAttributeCondition(String localName, String namespaceUri,
                                                                boolean specified, String value) throws CSSException {
    return new BeginHyphenAttributeConditionImpl(namespaceUri, localName, value);
  }

  public AttributeCondition createClassCondition(String namespaceUri, String value) throws CSSException {
    return new ClassConditionImpl(namespaceUri, value);
  }

  public AttributeCondition createPseudoClassCondition(String namespaceUri, String value) throws CSSException {
    // Only this factory method hands the factory's case-sensitivity setting to the pseudo-class
    // condition.
    return new PseudoClassConditionImpl(value, caseSensitive);
  }


  public Condition createOnlyChildCondition() throws CSSException {
    // Uses the one-argument constructor, so the factory's case-sensitivity setting does not reach
    // this condition.
    return new PseudoClassConditionImpl("only-child");
  }


  /**
   * Only-type conditions are not supported.
   *
   * @throws org.w3c.css.sac.CSSException always
   */
  public Condition createOnlyTypeCondition() throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  /**
   * Content conditions are not supported.
   *
   * @param data the data.
   * @throws org.w3c.css.sac.CSSException always
   */
  public ContentCondition createContentCondition(String data) throws CSSException {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }
}
