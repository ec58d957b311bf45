/*
 * Maps the HTML unordered-list element's compact and type properties onto the "compact" and "type"
 * attributes.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLUListElement;

public class HTMLUListElementImpl extends HTMLElementImpl implements HTMLUListElement, com.dallator.xml.core.javascript.html.HTMLUListElement2 {

	/** <code>serialVersionUID</code> */
	private static final long serialVersionUID = -3220401442015109211L;

	public HTMLUListElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
		super(owner, namespaceURI, name);
	}

	@Override
  public void setCompact(boolean compact) {
	  setBooleanAttribute("compact", compact);
  }

	@Override
  public boolean getCompact() {
	  // Any "compact" attribute present, whatever its value, makes this true.
	  return hasNamedAttribute("compact");
  }

	@Override
  public void setType(String type) {
	  setAttribute("type", type);
  }

	@Override
  public String getType() {
	  return getAttribute("type");
  }
	
}
