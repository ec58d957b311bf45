/*
 * An immutable holder for a document URI plus a line and column, which the Locator getters return
 * exactly as they were passed to the constructor.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.Locator;

public class DocumentLocator implements Locator {

	/** The URI of the document that is parsed */
	private String uri;

	private int lineNumber;

	private int columnNumber;

	public DocumentLocator(String uri, int line, int col) {
		this.uri = uri;
		lineNumber = line;
		columnNumber = col;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getURI() {
		return uri;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

}
