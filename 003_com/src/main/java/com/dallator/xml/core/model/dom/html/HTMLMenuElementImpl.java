/*
 * Models a menu element whose only property, compact, is written with setBooleanAttribute and
 * reads true while a compact attribute is present, whatever its value.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLMenuElement;
import com.dallator.xml.core.javascript.html.HTMLMenuElement2;

public class HTMLMenuElementImpl extends HTMLElementImpl
  implements HTMLMenuElement, HTMLMenuElement2 {

  private static final long serialVersionUID26 = -1489696654903916901L;

  public HTMLMenuElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public boolean getCompact() {
    return hasNamedAttribute("compact");
  }

  @Override
  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  }

}
