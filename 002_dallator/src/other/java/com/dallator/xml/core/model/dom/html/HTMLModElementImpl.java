package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLModElement;

/**
 * HTMLModElement represents a INS or Del element. It adds attributes to the
 * generic HTMLElementImpl.
 */
public class HTMLModElementImpl extends HTMLElementImpl implements HTMLModElement {

  private static final long serialVersionUID = 6424581972706750120L;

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
  public HTMLModElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  /**
   * Sets the Cite attribute.
   * 
   * @param cite
   */
  public void setCite(String cite) {
    // Stored as given; the cite URI is not resolved.
    setAttribute("cite", cite);
  } // setCite(String)

  /**
   * Gets the Cite attribute.
   * 
   * @return cite
   */
  public String getCite() {
    return getAttribute("cite");
  } // getCite()

  /**
   * Sets the datetime attribute.
   * 
   * @param dateTime
   */
  public void setDateTime(String dateTime) {
    // The dateTime property maps to the lowercase "datetime" attribute. The value is stored as
    // given and is not parsed as a date.
    setAttribute("datetime", dateTime);
  } // setDateTime(String)

  /**
   * Gets the DateTime attribute.
   * 
   * @return dateTime
   */
  public String getDateTime() {
    return getAttribute("datetime");
  } // getDateTime()

}
