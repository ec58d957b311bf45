/*
 * Models an ordered list element with a compact flag kept as attribute presence, a string type,
 * and an integer start stored as decimal text.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLOListElement;
import com.dallator.xml.core.javascript.html.HTMLOListElement2;

public class HTMLOListElementImpl extends HTMLElementImpl
  implements HTMLOListElement, HTMLOListElement2 {

  private static final long serialVersionUID29 = 1293750546025862146L;

  public HTMLOListElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  }

  @Override
  public boolean getCompact() {
    return hasNamedAttribute("compact");
  }

  @Override
  public void setStart(int start) {
    // String.valueOf writes the number in decimal, so setStart(-3) stores "-3", which getStart
    // parses back.
    setAttribute("start", String.valueOf(start));
  }

  @Override
  public int getStart() {
    // The bounds span the whole int range, so any stored int reads back as itself; 0 is passed as
    // the fourth argument.
    return Utils.parseIntAttribute(getAttribute("start"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
  }

  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  @Override
  public String getType() {
    return getAttribute("type");
  }

}
