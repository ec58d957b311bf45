/*
 * Models a map element whose areas property is a collection, built on first use, of the area
 * elements under this map as chosen by AreaFilter. The collection is rooted at this element, so
 * cloneNode drops it from the copy and the clone builds its own on first use.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLAreaElement;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLMapElement;
import com.dallator.xml.core.javascript.html.HTMLMapElement2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HTMLMapElementImpl extends HTMLElementImpl implements HTMLMapElement, HTMLMapElement2 {

  private static final long serialVersionUID25 = 7520887584251976392L;

  private HTMLCollection areas;

  public HTMLMapElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public HTMLCollection getAreas() {
    // Built on the first call and reused by every later call.
    if (areas == null) {
      areas = new HTMLCollectionImpl(this, new AreaFilter(), false);
    }
    return areas;
  }

  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  @Override
  public String getName() {
    return getAttribute("name");
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLMapElementImpl copy = (HTMLMapElementImpl)super.cloneNode(deep);
    // Without this reset the copy would return the original element's collection, which is rooted
    // at the original.
    copy.areas = null;
    return copy;
  }

  /*
   * Inner classes
   */

  /**
   * Filter that implements the HTML rules to define membership of the
   * areas collection.
   */
  static final class AreaFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      return node instanceof HTMLAreaElement;
    }

    @Override
    public boolean acceptNode(Node node, String elementName) {
      if (acceptNode(node)) {
        // A named lookup accepts an area whose name or id equals elementName exactly, with case
        // counting; elementName must not be null.
        return elementName.equals(((Element)node).getAttribute("name"))
            || elementName.equals(((Element)node).getAttribute("id"));
      }
      return false;
    }
  }

}
