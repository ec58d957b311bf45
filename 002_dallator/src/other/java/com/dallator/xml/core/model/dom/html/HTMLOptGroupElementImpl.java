package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLOptGroupElement;

/**
 * HTMLOptGroupElement is an OPTGROUP element.
 */
public class HTMLOptGroupElementImpl extends HTMLElementImpl implements HTMLOptGroupElement {

  private static final long serialVersionUID = -8807098641226171501L;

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
  public HTMLOptGroupElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  public boolean getDisabled() {
    // Only presence matters, so disabled="false" still reads as true.
    return hasAttributeNode("disabled");
  }

  public void setLabel(String label) {
    setAttribute("label", label);
  }

  public String getLabel() {
    // The label is read through Utils.capitalize, so it may differ in case from what setLabel
    // stored.
    return Utils.capitalize(getAttribute("label"));
  }

}
