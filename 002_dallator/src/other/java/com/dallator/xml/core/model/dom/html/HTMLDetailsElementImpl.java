/*
 * Maps the open property of a details element onto the open attribute. Reading it gives true
 * whenever the attribute is present.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLDetailsElementImpl extends HTMLElementImpl 
{
  
  public HTMLDetailsElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
  }

  public void setOpen(boolean open)
  {
    setBooleanAttribute("open", open);
  }

  public boolean getOpen()
  {
    return hasAttributeNode("open");
  }

}
