/*
 * Models a mod element through two string attributes, cite and datetime, which are read and
 * written unchanged.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLModElement;
import com.dallator.xml.core.javascript.html.HTMLModElement2;

public class HTMLModElementImpl extends HTMLElementImpl
  implements HTMLModElement, HTMLModElement2 {

  private static final long serialVersionUID28 = 6424581972706750120L;

  public HTMLModElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setCite(String cite) {
    setAttribute("cite", cite);
  }

  @Override
  public String getCite() {
    return getAttribute("cite");
  }

  @Override
  public void setDateTime(String dateTime) {
    // The property is camel-cased dateTime but the attribute is all lowercase datetime, and both
    // accessors use the lowercase name.
    setAttribute("datetime", dateTime);
  }

  @Override
  public String getDateTime() {
    return getAttribute("datetime");
  }

}
