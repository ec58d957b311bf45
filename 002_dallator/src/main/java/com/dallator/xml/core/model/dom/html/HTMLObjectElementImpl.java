/*
 * Backs an HTML object element by keeping every property in a DOM attribute, so the attribute map
 * is the only state: each setter writes an attribute and its getter reads the same name back. Most
 * properties round-trip as raw strings. align is passed through Utils.capitalize on read, declare
 * is a presence flag, and tabindex is converted between int and string. The content window is
 * derived from getContentDocument, so it depends entirely on what that method returns.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.interfaces.Window;

import org.w3c.dom.Document;
import com.dallator.w3c.dom.html.HTMLObjectElement;

/**
 * HTMLObjectElementImpl.
 */
public class HTMLObjectElementImpl extends HTMLElementImpl implements HTMLObjectElement,
    HTMLFormControl {

  private static final long serialVersionUID = 2276953229932965067L;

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
  public HTMLObjectElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------

  public void setCode(String code) {
    setAttribute("code", code);
  }

  public String getCode() {
    return getAttribute("code");
  }

  public void setAlign(String align) {
    setAttribute("align", align);
  }

  public String getAlign() {
    // Only align among these getters goes through Utils.capitalize, so what it returns can differ
    // from the string given to setAlign.
    return Utils.capitalize(getAttribute("align"));
  }

  public void setArchive(String archive) {
    setAttribute("archive", archive);
  }

  public String getArchive() {
    return getAttribute("archive");
  }

  public void setBorder(String border) {
    setAttribute("border", border);
  }

  public String getBorder() {
    return getAttribute("border");
  }

  public void setCodeBase(String codeBase) {
    setAttribute("codebase", codeBase);
  }

  public String getCodeBase() {
    return getAttribute("codebase");
  }

  public void setCodeType(String codeType) {
    setAttribute("codetype", codeType);
  }

  public String getCodeType() {
    return getAttribute("codetype");
  }

  public void setData(String data) {
    setAttribute("data", data);
  }

  public String getData() {
    return getAttribute("data");
  }

  public void setDeclare(boolean declare) {
    // Written with setBooleanAttribute and read back by presence via hasNamedAttribute, so the
    // attribute's text plays no part in getDeclare.
    setBooleanAttribute("declare", declare);
  }

  public boolean getDeclare() {
    return hasNamedAttribute("declare");
  }

  public void setHeight(String height) {
    setAttribute("height", height);
  }

  public String getHeight() {
    return getAttribute("height");
  }

  public void setHspace(String hspace) {
    setAttribute("hspace", hspace);
  }

  public String getHspace() {
    return getAttribute("hspace");
  }

  public void setName(String name) {
    setAttribute("name", name);
  }

  public String getName() {
    return getAttribute("name");
  }

  public void setStandby(String standby) {
    setAttribute("standby", standby);
  }

  public String getStandby() {
    return getAttribute("standby");
  }

  public void setTabIndex(int tabIndex) {
    // Stored as decimal text, e.g. 3 becomes "3", which getTabIndex parses back.
    setAttribute("tabindex", String.valueOf(tabIndex));
  }

  public int getTabIndex() {
    // The stored text goes through Utils.parseIntAttribute with Integer.MIN_VALUE,
    // Integer.MAX_VALUE, 0 and false as the further arguments; a value written by setTabIndex,
    // such as "3", is what this parse reads.
    return (Utils.parseIntAttribute(getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, false));
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  public String getType() {
    return getAttribute("type");
  }

  public void setUseMap(String useMap) {
    // Uses the mixed-case name "useMap" where the other properties here use lower case; the setter
    // and getter must keep the same spelling to find each other's value.
    setAttribute("useMap", useMap);
  }

  public String getUseMap() {
    return getAttribute("useMap");
  }

  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }

  public String getVspace() {
    return getAttribute("vspace");
  }

  public void setWidth(String width) {
    setAttribute("width", width);
  }

  public String getWidth() {
    return getAttribute("width");
  }

  /**
   * Return the Document for the content of the object. Not implemented yet.
   * 
   * @return <code>null</code>
   */
  public org.w3c.dom.Document getContentDocument() {
    return null;
  }

  public Window getContentWindow() {
    // Only a content document that is an HTMLDocumentImpl yields a window, namely its default view
    // cast to WindowImpl. Any other document, or null, gives null.
    Document contentDocument = getContentDocument();
    if (contentDocument instanceof HTMLDocumentImpl) {
      return (WindowImpl) ((HTMLDocumentImpl) contentDocument).getDefaultView();
    }
    return null;
  }

}
