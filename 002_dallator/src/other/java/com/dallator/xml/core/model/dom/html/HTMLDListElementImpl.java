/*
 * Maps the compact property of a definition list onto the compact attribute. Reading it back gives
 * true whenever the attribute exists, whatever its value.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDListElement;

public class HTMLDListElementImpl extends HTMLElementImpl implements HTMLDListElement
{

  private static final long serialVersionUID2 = -2130005642453038604L;

  public HTMLDListElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
  }

  @Override
  public void setCompact(boolean compact)
  {
    setBooleanAttribute("compact", compact);
  }

  @Override
  public boolean getCompact()
  {
    return hasAttributeNode("compact");
  }

}
