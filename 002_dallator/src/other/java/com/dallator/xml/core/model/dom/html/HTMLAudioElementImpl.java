/*
 * Audio element type that adds nothing to the shared media element behaviour.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLAudioElementImpl extends HTMLMediaElementImpl {
	
	public HTMLAudioElementImpl(HTMLDocumentImpl owner,
			String namespaceURI, String qualifiedName) {
		super(owner,namespaceURI, qualifiedName);
	}

}
