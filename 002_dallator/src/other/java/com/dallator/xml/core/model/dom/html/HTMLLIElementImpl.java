package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLLIElement;

/**
 * <code>HTMLLIElement</code> represents a <code>LI</code> element.
 */
public class HTMLLIElementImpl extends HTMLElementImpl implements HTMLLIElement {

  private static final long serialVersionUID = -8987309345926701831L;

  /**
   * Creates the element.
   * 
   * @param document
   *          The document this element belongs to.
   * @param namespaceURI
   *          The element's NS URI.
   * @param qualifiedName
   *          The element's tag name.
   */
  public HTMLLIElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // HTMLLIElement IMPLEMENTATION
  // -----------------------------------------------------

  public String getType() {
    return getAttribute("type");
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  /**
   * Reads back the decimal string that setValue writes. Parsing is left to
   * Utils.parseIntAttribute, with the full int range passed as the limits.
   */
  public int getValue() {
    return (Utils.parseIntAttribute(getAttribute("value"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true));
  }

  /**
   * The value is stored in decimal, so -3 becomes "-3" and round-trips through the attribute.
   */
  public void setValue(int value) {
    setAttribute("value", String.valueOf(value));
  }

}
