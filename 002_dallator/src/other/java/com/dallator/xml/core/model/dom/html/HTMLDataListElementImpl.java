/*
 * Gives a datalist element a collection of its option descendants, built on first use and reused
 * after that.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLDataListElementImpl extends HTMLElementImpl
{

  private HTMLCollection optionsCollection;
  
  public HTMLDataListElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
  }

  public HTMLCollection getOptions()
  {
    if (optionsCollection == null)
    {
      // deep is true, so options nested at any depth under other elements are included.
      optionsCollection = new HTMLCollectionImpl(this, new HTMLSelectElementImpl.OptionFilter(), true);
    }
    return optionsCollection;
  }
  
  @Override
  public Node cloneNode(boolean deep)
  {
    HTMLDataListElementImpl node = (HTMLDataListElementImpl)super.cloneNode(deep);
    // Clearing the field means the clone builds its own collection, rooted at the clone, the first
    // time it is asked.
    node.optionsCollection = null;
    return node;
  }
  
}
