package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLAreaElement;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * @see HTMLElementImpl
 */
public class HTMLMapElementImpl extends HTMLElementImpl implements HTMLMapElement {

  private static final long serialVersionUID = 7520887584251976392L;

  /** The list of contained area elements. */
  private HTMLCollection areas;

  /**
   * Creates the element.
   * 
   * @param document
   *          The document this element belongs to.
   * @param namespaceURI
   *          The element's NS URI.
   * @param qualifiedName
   *          The element's tag name.
   */
  public HTMLMapElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  /**
   * The list of areas in this map.
   * 
   * @return The contained areas.
   */
  public HTMLCollection getAreas() {
    // The collection is created on the first call and reused after that.
    if (null == areas)
      areas = new HTMLCollectionImpl(this, new AreaFilter(), false);
    return areas;
  }

  /**
   * @param name
   *          the new name attribute.
   */
  public void setName(String name) {
    setAttribute("name", name);
  }

  /** @return the name attribute. */
  public String getName() {
    return getAttribute("name");
  }

  /**
   * @param deep
   *          determines if the content (children) of the map are also copied
   */
  @Override
  public Node cloneNode(boolean deep) {
    // Without this reset, the clone would share the collection rooted at the original map.
    // Clearing it makes the clone build its own on its first getAreas.
    final HTMLMapElementImpl map = (HTMLMapElementImpl)super.cloneNode(deep);
    map.areas = null;
    return map;
  }

  /**
   * Internal class that implement a filter to collect the appropriate HTMLAreaElement's.
   */
  static final class AreaFilter implements HTMLCollectionFilter {

    /** @param node check this node. */
    public boolean acceptNode(Node node) {
      return (node instanceof HTMLAreaElement);
    }

    /**
     * @param node check this node.
     * @param name the name or id the area must have.
     */
    public boolean acceptNode(Node node, String name) {
      // A match on either name or id is enough. name must not be null. A missing attribute reads
      // as "", so an empty name matches areas that lack that attribute.
      if (acceptNode(node)) {
        return name.equals(((Element)node).getAttribute("name"))
            || name.equals(((Element)node).getAttribute("id"));
      } else
        return false;
    }

  }

}
