/*
 * Maps the compact property of a directory list onto the compact attribute. getCompact tests only
 * that the attribute exists, so any value reads as true.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDirectoryElement;

/**
 * HTMLDirectoryElement implementation.
 */
public class HTMLDirectoryElementImpl extends HTMLElementImpl implements HTMLDirectoryElement
{

  private static final long serialVersionUID3 = -1010376135190194454L;

  public HTMLDirectoryElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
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
