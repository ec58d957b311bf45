/*
 * Supplies fallback provider values: every getter returns null except getDocumentRoot, which gives
 * the document element of a non-null document.
 */
package com.dallator.editor;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DefaultProvider {

	/**
	 * Returns null by default.
	 */
	public String getDescription() {
		return null;
	}

	public Node getDocumentRoot(Document document) {
		// A null document yields null instead of failing.
		if (document != null) {
			return document.getDocumentElement();
		}
		return null;
	}

	public String getId() {
		return null;
	}

	public String[] getNames() {
		return null;
	}

	public String getLabel() {
		return null;
	}

	public String[] getValues() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String[] getAliases() {
		return null;
	}

	public String getType() {
		return null;
	}

}
