/*
 * Represents a datalist whose options are read through a collection rooted at this element. The
 * collection is built lazily with the select element's option filter.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.javascript.html.HTMLDataListElement;

import org.w3c.dom.Node;

public class HTMLDataListElementImpl extends HTMLElementImpl implements
		HTMLDataListElement {

	/**
	 * Created on the first getOptions call and reused after that.
	 */
	private HTMLCollection optionsCache;
	
	public HTMLDataListElementImpl ( HTMLDocumentImpl owner, String namespaceURI, String qualifiedName ) {

		super ( owner, namespaceURI, qualifiedName );
		
	}

	public HTMLCollection getOptions ( ) {

		if ( this.optionsCache == null ) {

			this.optionsCache = new HTMLCollectionImpl(this, new HTMLSelectElementImpl.OptionFilter(), true);
		
		}
		
		return this.optionsCache;
	}
	
	public Node cloneNode ( boolean arg0 ) {
		
		HTMLDataListElementImpl result = (HTMLDataListElementImpl) super.cloneNode(arg0);
		
		// Cleared so the clone builds its own collection, rooted at itself, on its first
		// getOptions call.
		result.optionsCache = null;
		
		return result;
		
	}
	
}
