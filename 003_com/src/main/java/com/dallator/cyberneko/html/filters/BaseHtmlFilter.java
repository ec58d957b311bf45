package com.dallator.cyberneko.html.filters;

import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.XMLAttributes;

/**
 * A NekoHTML filter whose subclasses see each start tag, and each empty element, through one
 * hook before the event is passed on.
 */
public class BaseHtmlFilter extends DefaultFilter {

	/** Called with the element and its attributes, which may be changed in place. */
	protected void handleStartElement(QName element, XMLAttributes attributes) {
	}

	@Override
	public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
		handleStartElement(element, attributes);
		super.startElement(element, attributes, augs);
	}

	@Override
	public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
		handleStartElement(element, attributes);
		super.emptyElement(element, attributes, augs);
	}
}
