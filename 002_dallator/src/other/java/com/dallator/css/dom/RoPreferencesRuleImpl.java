/*
 * Models the @-ro-preferences at-rule, which owns one style declaration and serializes as
 * "@-ro-preferences { ... }". It plays no part in cascading: the computed-style, applying-rules,
 * page-style and font-face methods each return their argument unchanged. setCssText reparses the
 * text, takes over the parsed rule's declaration and then fires a change event. In the node tree
 * the declaration serves as the rule's child.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

public class RoPreferencesRuleImpl
  extends AbstractCSSRule
  implements CSSObject, Serializable {

  /** SerialVersionUID */
  private static final long serialVersionUID = -1530964077158009403L;
  private CSSStyleDeclarationImpl styleDeclaration;

  public RoPreferencesRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule) {
    super(parentStyleSheet, parentRule);
    styleDeclaration = new CSSStyleDeclarationImpl(this);
  }

  @Override
  public short getType() {
    // This is a custom type code, not one of the standard CSSRule type constants.
    return 9001;
  }

  @Override
  void appendCssText(StringBuffer buf) {
    buf.append("@-ro-preferences { ");
    styleDeclaration.appendCssText(buf);
    buf.append(" }");
  }

  @Override
  public void setCssText(String cssText) throws DOMException {

    // The cast requires the parsed rule to be an RoPreferencesRuleImpl. Only its declaration is
    // copied over, so this object keeps its parents. The event fires after the swap, so listeners
    // see the new declaration.
    styleDeclaration = ((RoPreferencesRuleImpl) parseRule(cssText, 8)).styleDeclaration;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));

  }
  
  public CSSStyleDeclaration getStyle(){
    return styleDeclaration;
  }

  @Override
  public AbstractCSSNode getFirstChild() {
    // The declaration is used as the child only when the base class has none. getLastChild
    // delegates here, so a single node is both first and last child.
    AbstractCSSNode child = super.getFirstChild();
    if(child != null){
      return child;
    }
    return (AbstractCSSNode) getStyle();
  }

  @Override
  public AbstractCSSNode getLastChild() {
    return getFirstChild();
  }

  @Override
  public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration styles, Element elem, PseudoClassCombination ps, CSSConfiguration cssc, MediaAcceptor media, String pseudoElementName) {
    return styles;
  }

  @Override
  public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl appRules, CSSConfiguration cssc, MediaAcceptor media) {
    return appRules;
  }

  @Override
  public ArrayList<CSSPageRuleImpl> getPageStyles(ArrayList<CSSPageRuleImpl> list, CSSConfiguration cssc, MediaAcceptor media) {
    return list;
  }

  @Override
  public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> map, CSSConfiguration cssc, MediaAcceptor media) {
    return map;
  }

}
