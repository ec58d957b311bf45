/*
 * Models a counter-style at-rule as a fixed name plus one declaration block, serialized as
 * "@counter-style name { declarations }". The declaration block is this node's only child for tree
 * navigation, and it is the part that setCssText replaces.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.w3c.dom.css.CSSRule;

import java.io.Serializable;

import org.w3c.dom.DOMException;

public class CounterStyleRule extends AbstractCSSRule implements CSSObject, Serializable {

  private static final long serialVersionUID = -5009469740019159776L;
  
  private final String name;
  private CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl(this);

  public CounterStyleRule(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String name) {
    super(parentStyleSheet, parentRule);
    this.name = name;
  }
  
  @Override
  public short getType() {
    return 9003;
  }
  
  public String getName() {
    return name;
  }

  @Override
  void appendCssText(StringBuilder builder) {
    builder.append("@counter-style ").append(name).append(" { ");
    style.appendCssText(builder);
    builder.append(" }");
  }

  @Override
  public void setCssText(String cssText) throws DOMException {
    // Parses the text as a whole rule and keeps only its declarations; name is final and keeps its
    // value. If parseRule returns another rule class, the cast throws ClassCastException.
    CounterStyleRule rule = (CounterStyleRule) parseRule(cssText, 8);
    style = rule.style;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  public CSSStyleDeclarationImpl getStyle() {
    return style;
  }

  @Override
  public AbstractCSSNode getFirstChild() {
    AbstractCSSNode firstChild = super.getFirstChild();
    if (firstChild != null) {
      return firstChild;
    }
    return getStyle();
  }

  @Override
  public AbstractCSSNode getLastChild() {
    return getFirstChild();
  }

}
