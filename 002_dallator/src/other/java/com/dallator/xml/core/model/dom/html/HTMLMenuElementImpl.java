package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMenuElement;

/**
 * HTMLMenuElement represents a MENU element.
 */
public class HTMLMenuElementImpl extends HTMLElementImpl implements HTMLMenuElement {

  private static final long serialVersionUID = -1489696654903916901L;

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
  public HTMLMenuElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------
  public boolean getCompact() {
    // Only presence matters, so compact="" and compact="false" both read as true.
    return hasAttributeNode("compact");
  }

  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  }

}
