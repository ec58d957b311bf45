/*
 * Maps the align property of a div element onto the align attribute.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDivElement;

/**
 * HTMLDivElement implementation.
 */
public class HTMLDivElementImpl extends HTMLElementImpl implements HTMLDivElement
{

  private static final long serialVersionUID4 = 2327098984177358833L;

  public HTMLDivElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
  }

  @Override
  public void setAlign(String align)
  {
    setAttribute("align", align);
  }

  @Override
  public String getAlign()
  {
    // The raw attribute passes through Utils.capitalize before it is returned, so its case need
    // not match what setAlign stored.
    return Utils.capitalize(getAttribute("align"));
  }

}
