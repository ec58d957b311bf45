/*
 * Tests an attribute value against the condition's value with a comparison chosen by each nested
 * subclass: prefix, suffix or substring. The inherited name and namespace checks stay the same;
 * only value matching and the selector text differ. For case-insensitive matching both strings are
 * lowercased before the subclass compares them.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public abstract class AttributeExtConditionImpl extends AttributeConditionImpl {

  // constructors
  public AttributeExtConditionImpl(String namespaceUri, String localName, String value) {
    super(namespaceUri, localName, value);
  }

  /**
   * A missing attribute value or a missing condition value never matches here, unlike the base
   * class, where a null condition value accepts any value.
   */
  boolean valueMatches(String attValue, Attr attr, CSSConfiguration cfg) {
    String value = getValue();
    if (attValue == null || value == null) {
      return false;
    } else {
      if (!isCaseSensitive(attr, cfg)) {
        attValue = attValue.toLowerCase();
        value = value.toLowerCase();
      }
      return matches(attValue, value);
    }
  }

  protected abstract boolean matches(String attValue, String value);

  void appendSelectorText(StringBuffer text) {
    text.append('[')
        .append(getLocalName());
    // Produces text such as [href^="http"]; the operator and value are left out when there is no
    // value.
    if (getValue() != null) {
      text.append(getOperator())
          .append("=\"")
          .append(getValue())
          .append('"');
    }
    text.append(']');
  }

  protected abstract String getOperator();

  public static class AttributeStartsConditionImpl extends AttributeExtConditionImpl {

    // constructors
    public AttributeStartsConditionImpl(String namespaceUri, String localName, String value) {
      super(namespaceUri, localName, value);
    }

    protected boolean matches(String attValue, String value) {
      return attValue.startsWith(value);
    }

    protected String getOperator() {
      return "^";
    }
  }

  public static class AttributeEndsConditionImpl extends AttributeExtConditionImpl {

    // constructors
    public AttributeEndsConditionImpl(String namespaceUri, String localName, String value) {
      super(namespaceUri, localName, value);
    }

    protected boolean matches(String attValue, String value) {
      return attValue.endsWith(value);
    }

    protected String getOperator() {
      return "$";
    }
  }

  public static class AttributeContainsConditionImpl extends AttributeExtConditionImpl {

    // constructors
    public AttributeContainsConditionImpl(String namespaceUri, String localName, String value) {
      super(namespaceUri, localName, value);
    }

    protected boolean matches(String attValue, String value) {
      return attValue.contains(value);
    }

    protected String getOperator() {
      return "*";
    }
  }


}
