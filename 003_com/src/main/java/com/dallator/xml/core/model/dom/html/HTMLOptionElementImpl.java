/*
 * Models an option element whose position comes from walking up to the nearest select ancestor and
 * searching that select's OPTION descendants. setIndex moves the option within that list and
 * getIndex reads its place in it. On write the text becomes a single text node, and on read it is
 * normalised. getValue falls back to the text when there is no value attribute. The two selection
 * flags live in separate attributes, selected and default-selected.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLOptionElement;
import com.dallator.w3c.dom.html.HTMLSelectElement;
import com.dallator.xml.core.javascript.html.HTMLOptionElement2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLOptionElementImpl extends HTMLElementImpl
  implements HTMLOptionElement, HTMLOptionElement2 {

  private static final long serialVersionUID31 = -4486774554137530907L;

  public HTMLOptionElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setDefaultSelected(boolean defaultSelected) {
    setBooleanAttribute("default-selected", defaultSelected);
  }

  @Override
  public boolean getDefaultSelected() {
    return hasNamedAttribute("default-selected");
  }

  public void setText(String text) {
    Node next = getFirstChild();
    // The next sibling is saved before each removal, because a child that has been removed can no
    // longer lead to the rest of the children.
    while (next != null) {
      Node curr = next;
      next = next.getNextSibling();
      removeChild(curr);
    }
    // After the loop getFirstChild is null, so the new text node is appended as the only child.
    insertBefore(getOwnerDocument().createTextNode(text), getFirstChild());
  }

  @Override
  public String getText() {
    return TextUtils.collapseSpaces(getTextContent()).trim();
  }

  public void setIndex(int index) {
    Node select = getParentNode();
    // With no select ancestor the loop ends at null and the call does nothing.
    while (select != null && !(select instanceof HTMLSelectElement)) {
      select = select.getParentNode();
    }
    if (select != null) {
      NodeList nl = ((HTMLElement)select).getElementsByTagName("OPTION");
      // If the option already sits at index, nothing moves. For example, with options A, B, C,
      // C.setIndex(0) removes C, finds A at 0 and inserts C before it, giving C, A, B.
      // A.setIndex(5) removes A, finds nothing at 5 and places A after C, giving B, C, A.
      if (nl.item(index) != this) {
        // The option list is live and is read again after this removal, so index refers to
        // positions without this option. The option is placed before whatever option then holds
        // that position, possibly under a different parent such as an optgroup, or after the last
        // option when no option holds that position.
        getParentNode().removeChild(this);
        Node nr = nl.item(index);
        if (nr == null) {
          int len = nl.getLength();
          if (len > 0) {
            Node last = nl.item(len - 1);
            DomUtil.insertAfter(last, this);
          } else {
            select.appendChild(this);
          }
          return;
        }
        Node parent = nr.getParentNode();
        parent.insertBefore(this, nr);
      }
    }
  }

  @Override
  public int getIndex() {
    Node select = getParentNode();
    while (select != null && !(select instanceof HTMLSelectElement)) {
      select = select.getParentNode();
    }
    if (select != null) {
      HTMLElement e = (HTMLElement)select;
      NodeList nl = e.getElementsByTagName("OPTION");
      for (int i = 0; i < nl.getLength(); i++) {
        // The comparison is by identity, so the result is this node's document-order position: C
        // in a select holding A, B, C returns 2, and an option outside any select returns -1.
        if (nl.item(i) == this) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  @Override
  public boolean getDisabled() {
    return hasNamedAttribute("disabled");
  }

  @Override
  public void setLabel(String label) {
    setAttribute("label", label);
  }

  @Override
  public String getLabel() {
    return Utils.capitalize(getAttribute("label"));
  }

  public void setSelected(boolean selected) {
    setBooleanAttribute("selected", selected);
  }

  @Override
  public boolean getSelected() {
    return hasNamedAttribute("selected");
  }

  @Override
  public void setValue(String value) {
    setAttribute("value", value);
  }

  @Override
  public String getValue() {
    // hasAttribute decides, so value="" returns an empty string rather than the text; only a
    // missing value attribute falls back to getText.
    return hasAttribute("value") ? getAttribute("value") : getText();
  }

}
