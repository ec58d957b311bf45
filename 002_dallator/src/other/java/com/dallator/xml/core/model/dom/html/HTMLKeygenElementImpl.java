package com.dallator.xml.core.model.dom.html;

import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

/**
 * HTMLKeygenElement
 */
public class HTMLKeygenElementImpl extends HTMLElementImpl {
  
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
  public HTMLKeygenElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------

  public void setAutofocus(boolean autofocus) {
    setBooleanAttribute("autofocus", autofocus);
  }

  /**
   * Only the presence of the attribute counts, not its value, so autofocus="false" still reads as
   * true.
   */
  public boolean getAutofocus() {
    return hasAttributeNode("autofocus");
  }

  public void setChallenge(String challenge) {
    setAttribute("challenge", challenge);
  }

  public String getChallenge() {
    return getAttribute("challenge");
  }

  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  public boolean getDisabled() {
    return hasAttributeNode("disabled");
  }

  /**
   * The form that this element belongs to, looked up among the element's form ancestors.
   * 
   * @return The belonging form element, or null if there is none.
   */
  @Override
  public HTMLFormElement getForm() {
    // An ancestor that is not an HTMLFormElement yields null. When no ancestor is found,
    // instanceof on null is false, so that also yields null.
    Node node = DomUtil.findAncestor(this, "form", true);
    if (node instanceof HTMLFormElement)
      return (HTMLFormElement)node;
    else
      return null;
  }

  public void setKeytype(String keytype) {
    setAttribute("keytype", keytype);
  }

  public String getKeytype() {
    return getAttribute("keytype");
  }

  public void setName(String name) {
    setAttribute("name", name);
  }

  public String getName() {
    return getAttribute("name");
  }

  /**
   * This is a fixed string and no attribute backs it.
   */
  public String getType() {
    return "keygen";
  }

  /**
   * This element never takes part in validation. willValidate is false, validity is null, the
   * message is empty, checkValidity is false and custom messages are dropped.
   */
  public boolean getWillValidate() {
    return false;
  }

  public ValidityState jsGet_validity() {
    return null;
  }

  public String getValidationMessage() {
    return "";
  }

  public boolean checkValidity() {
    return false;
  }

  public void setCustomValidity(String error) {
  }

  /**
   * Every call returns a new empty list, so no label is ever reported.
   */
  public NodeList getLabels() {
    return new NodeList() {

      public int getLength() {
        return 0;
      }

      public Node item(int index) {
        return null;
      }

    };
  }

}
