package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLOListElement;

/**
 * HTMLOListElement is a &lt;OL&gt; element.
 */
public class HTMLOListElementImpl extends HTMLElementImpl implements HTMLOListElement {

  private static final long serialVersionUID = 1293750546025862146L;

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
  public HTMLOListElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // HTMLOListElement implementation
  // -----------------------------------------------------

  /**
   * Sets compact.
   * 
   * @param compact
   */
  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  } // setCompact(boolean)

  /**
   * Gets compact.
   * 
   * @return compact
   */
  public boolean getCompact() {
    return hasAttributeNode("compact");
  } // getCompact():boolean

  /**
   * Sets start.
   * 
   * @param start
   */
  public void setStart(int start) {
    // Written as a decimal string so that getStart can parse it back, e.g. 5 becomes "5".
    setAttribute("start", String.valueOf(start));
  } // setStart(int)

  /**
   * Gets start.
   * 
   * @return start
   */
  public int getStart() {
    // Parsed with the full int range as limits, passing true as the last argument, as the LI value
    // does.
    return (Utils.parseIntAttribute(getAttribute("start"), Integer.MIN_VALUE, Integer.MAX_VALUE,
        0, true));
  } // getStart():int

  /**
   * Sets type 1, a, A, or i
   * 
   * @param type
   */
  public void setType(String type) {
    // Stored as given. No check limits the value to 1, a, A or i.
    setAttribute("type", type);
  } // setType(String)

  /**
   * Gets type
   * 
   * @return type
   */
  public String getType() {
    return getAttribute("type");
  } // getType():String

}
