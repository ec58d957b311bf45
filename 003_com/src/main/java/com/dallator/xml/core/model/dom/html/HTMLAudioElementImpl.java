/*
 * Audio element type that adds nothing to its media-element base, so all of its behaviour comes
 * from HTMLMediaElementImpl.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLAudioElement;

public class HTMLAudioElementImpl extends HTMLMediaElementImpl implements HTMLAudioElement {
	public HTMLAudioElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
		super(owner, namespaceURI, name);
	}
}
