package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLIsIndexElement;

/**
 * HTMLIsIndexElementImpl represents an ISINDEX element.
 */
public class HTMLIsIndexElementImpl extends HTMLElementImpl implements HTMLIsIndexElement {

  private static final long serialVersionUID = 3073521742049689699L;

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
  public HTMLIsIndexElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------

  /**
   * Sets the prompt to be used by the browsers.
   * 
   * @param prompt
   */
  public void setPrompt(String prompt) {
    // The prompt lives only in the "prompt" attribute. No field holds it, so it is serialized and
    // visible to attribute lookups.
    setAttribute("prompt", prompt);
  }

  /**
   * Gets the prompt to be used by browsers.
   * 
   * @return prompt for this ISINDEX.
   */
  public String getPrompt() {
    // Reads the same "prompt" attribute that setPrompt writes.
    return getAttribute("prompt");
  }

}
