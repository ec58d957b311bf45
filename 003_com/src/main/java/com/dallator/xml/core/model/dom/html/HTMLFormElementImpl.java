package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.xml.core.javascript.html.HTMLFormElement2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLFormElementImpl extends HTMLElementImpl implements HTMLFormElement, HTMLFormElement2 {

	private static final long serialVersionUID15 = -7324749629151493210L;

	private HTMLCollectionImpl elementsCache;
	
	public HTMLFormElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	/** 
	 *  The elements of the form.
	 */
	public HTMLCollection getElements() {

		// Created once and reused. cloneNode clears it so a copy never shares it.
		if (elementsCache == null) {

			elementsCache = new HTMLCollectionImpl(this, new FormControlFilter(), true);

		}
		
		return elementsCache;
	}

	/** 
	 *  The number of form controls in the form.
	 */
	public int getLength() {
		// Counts form controls as chosen by FormControlFilter, not child nodes.
		return getElements().getLength();
	}

	/** 
	 *  Names the form.
	 */
	public void setName(String name) {
		setAttribute("name", name);
	}

	/** 
	 *  Names the form.
	 */
	public String getName() {
		return getAttribute("name");
	}

	/** 
	 *  List of character sets supported by the server.
	 */
	public void setAcceptCharset(String acceptCharset) {
		setAttribute("accept-charset", acceptCharset);
	}

	/** 
	 *  List of character sets supported by the server.
	 */
	public String getAcceptCharset() {
		return getAttribute("accept-charset");
	}

	/** 
	 *  Server-side form handler.
	 */
	public void setAction(String action) {
		setAttribute("action", action);
	}

	/** 
	 *  Server-side form handler.
	 */
	public String getAction() {
		return getAttribute("action");
	}

	/** 
	 *  Content type of the submitted form.
	 */
	public void setEnctype(String enctype) {
		setAttribute("enctype", enctype);
	}

	/** 
	 *  Content type of the submitted form.
	 */
	public String getEnctype() {
		return getAttribute("enctype");
	}

	/** 
	 *  HTTP method used to submit form. 
	 */
	public void setMethod(String method) {
		setAttribute("method", method);
	}

	/** 
	 *  HTTP method used to submit form. 
	 */
	public String getMethod() {
		// Only method is normalized on read. Name, action, enctype, target and accept-charset come
		// back as stored.
		return Utils.capitalize(getAttribute("method"));
	}

	/** 
	 *  Frame to render the resource in.
	 */
	public void setTarget(String target) {
		setAttribute("target", target);
	}

	/** 
	 *  Frame to render the resource in.
	 */
	public String getTarget() {
		return getAttribute("target");
	}

	/** 
	 *  Not supported; does nothing.
	 */
	public void submit() {
	}

	/** 
	 *  Not supported; does nothing.
	 */
	public void reset() {}

	public NodeList getChildNodes() {
		return getChildNodesUnoptimized();
	}
	
	public Node cloneNode ( boolean deep ) {
		
		HTMLFormElementImpl result = (HTMLFormElementImpl) super.cloneNode(deep);
		
		// The cached collection is bound to the source form. Clearing it makes the clone build its
		// own.
		result.elementsCache = null;
		
		return result;
		
	}

	/**
	 * Selects HTMLFormControl elements, optionally narrowed by name or id.
	 */
	static final class FormControlFilter implements HTMLCollectionFilter {
		public boolean acceptNode(Node n) {
			return n instanceof HTMLFormControl;
		}
		
		public boolean acceptNode(Node n, String name) {
			if (acceptNode(n)) {
				// A control matches on either its name or its id attribute. The comparison is
				// exact and case-sensitive, and a null name throws NullPointerException.
				return name.equals(((Element) n).getAttribute("name")) || name.equals(((Element) n).getAttribute("id"));
			}
			else {
				return false;
			}
		}
	}
	
}
