package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMetaElement;

/**
 * HTMLMetaElement represents a META element.
 */
public class HTMLMetaElementImpl extends HTMLElementImpl implements HTMLMetaElement {

  private static final long serialVersionUID = -2401961905874264272L;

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
  public HTMLMetaElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------

  // see interface for official paramater description.
  public void setContent(String content) {
    setAttribute("content", content);
  }

  /**
   * Returns the content string as stored, with no parsing of its parts.
   */
  public String getContent() {
    return getAttribute("content");
  }

  public void setHttpEquiv(String httpEquiv) {
    // The httpEquiv property maps to the hyphenated "http-equiv" attribute. The setter and getter
    // must both use that name to stay paired.
    setAttribute("http-equiv", httpEquiv);
  }

  public String getHttpEquiv() {
    return getAttribute("http-equiv");
  }

  public void setName(String name) {
    setAttribute("name", name);
  }

  public String getName() {
    return getAttribute("name");
  }

  public void setScheme(String scheme) {
    setAttribute("scheme", scheme);
  }

  public String getScheme() {
    return getAttribute("scheme");
  }

}
