/*
 * Models a meta element as four string properties, content, http-equiv, name and scheme, each read
 * and written straight through the attribute of that name with no parsing or defaulting.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLMetaElement;
import com.dallator.xml.core.javascript.html.HTMLMetaElement2;

public class HTMLMetaElementImpl extends HTMLElementImpl
  implements HTMLMetaElement, HTMLMetaElement2 {

  private static final long serialVersionUID27 = -2401961905874264272L;

  public HTMLMetaElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setContent(String content) {
    setAttribute("content", content);
  }

  @Override
  public String getContent() {
    return getAttribute("content");
  }

  @Override
  public void setHttpEquiv(String httpEquiv) {
    // The property is named httpEquiv but its attribute is the hyphenated http-equiv, so both
    // accessors must use this exact name to stay in step.
    setAttribute("http-equiv", httpEquiv);
  }

  @Override
  public String getHttpEquiv() {
    return getAttribute("http-equiv");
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
  public void setScheme(String scheme) {
    setAttribute("scheme", scheme);
  }

  @Override
  public String getScheme() {
    return getAttribute("scheme");
  }

}
