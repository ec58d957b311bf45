package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import com.dallator.w3c.dom.css.CSSRule;

/**
 * Default implementation of the <code>@namespace</code> rule.
 */
public class CSSNamespaceRuleImpl extends AbstractCSSRule implements Serializable {

  private static final long SERIAL_VERSION = 6669255500837219324L;

  /**
   * The rule type of namespace rules.
   */
  public static final short NAMESPACE_RULE = 107;

  private String href;

  /**
   * null stands for the default namespace.
   */
  private String prefix;

  /**
   * Creates a new CSSNamespaceRuleImpl object.
   * 
   * @param parentStyleSheet The parent style sheet of this rule.
   * @param parentRule The parent rule that owns this rule
   * @param prefix The namespace prefix, may be <code>null</code>.
   * @param href The namespace URI.
   */
  public CSSNamespaceRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String prefix, String href) {
    super(parentStyleSheet, parentRule);
    // Interned, so equal prefixes share one String instance.
    this.prefix = (prefix != null) ? prefix.intern() : null;
    this.href = href;
  }

  /**
   * Returns the rule's type.
   *
   * @return the rule's type.
   * @see com.dallator.css.dom.CSSNamespaceRuleImpl#NAMESPACE_RULE
   */
  public short getType() {
    return NAMESPACE_RULE;
  }

  //-------------------------------------------------------------------------------------------------
  // Namespace rule accessors
  //-------------------------------------------------------------------------------------------------

  /**
   * The rule's namespace prefix.
   * 
   * @return The rule's namespace prefix, or <code>null</code> for the default namespace.
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * The rule's namespace URI.
   * 
   * @return The rule's namespace URI.
   */
  public String getHref() {
    return href;
  }

  //-------------------------------------------------------------------------------------------------
  // Implementation of CSSRule interface
  //-------------------------------------------------------------------------------------------------

  /**
   * Returns a CSS text serialization of this object.
   *
   * @param buffer This buffer the CSS text is output to.
   */
  void appendCssText(StringBuilder buffer) {
    buffer.append("@namespace "); //$NON-NLS-1$
    // A null prefix omits the prefix, giving the default form @namespace "uri";.
    if (getPrefix() != null) {
      buffer.append(getPrefix()).append(' ');
    }
    // href is written between double quotes exactly as stored.
    buffer.append('"').append(getHref()).append("\";"); //$NON-NLS-1$
  }

  /**
   * This sets the CSS text for the rule. It is expected that this rule only contains the rule itself, not
   * surrounding subrules.
   * 
   * @param cssText The CSS text for the rule.
   * @throws DOMException when the the CSS text is invalid.
   */
  public void setCssText(String cssText) throws DOMException {
    // tmp's prefix is already interned by its constructor, so copying keeps that property.
    CSSNamespaceRuleImpl tmp = (CSSNamespaceRuleImpl) parseRule(cssText, 11);
    href = tmp.href;
    // Both fields are replaced together, so a default-namespace rule can become a prefixed one and
    // the reverse.
    prefix = tmp.prefix;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  //-------------------------------------------------------------------------------------------------
  // java.lang.Object methods
  //-------------------------------------------------------------------------------------------------

  /**
   * Check whether this object equals another.
   *
   * @param object Some other object.
   * @return a boolean value indicating that other is equal.
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object object) {
    // Equal when prefix and href both match. null equals only null, so two default-namespace rules
    // with the same href are equal.
    if (this == object) {
      return true;
    }

    if (object instanceof CSSNamespaceRuleImpl) {
      String o_prefix = ((CSSNamespaceRuleImpl) object).getPrefix();
      String o_href = ((CSSNamespaceRuleImpl) object).getHref();
      boolean prefixEquals = (o_prefix == null) ? (getPrefix() == null) : o_prefix.equals(getPrefix());
      boolean hrefEquals = (o_href == null) ? (getHref() == null) : o_href.equals(getHref());
      return prefixEquals && hrefEquals;
    } else {
      return false;
    }
  }
}
