/*
 * Models an option group with a disabled flag kept as attribute presence and a string label.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLOptGroupElement;
import com.dallator.xml.core.javascript.html.HTMLOptGroupElement2;

public class HTMLOptGroupElementImpl extends HTMLElementImpl
  implements HTMLOptGroupElement, HTMLOptGroupElement2 {

  private static final long serialVersionUID30 = -8807098641226171501L;

  public HTMLOptGroupElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  @Override
  public boolean getDisabled() {
    return hasNamedAttribute("disabled");
  }

  @Override
  public void setLabel(String label) {
    setAttribute("label", label);
  }

  @Override
  public String getLabel() {
    // The label is not returned as stored: it first goes through Utils.capitalize, as in
    // HTMLOptionElementImpl.getLabel.
    return Utils.capitalize(getAttribute("label"));
  }
}
