package com.dallator.cyberneko.html;

import com.dallator.apache.xerces.xni.parser.XMLParseException;

/**
 * Messages are chosen by key with args filled in; either report method may throw
 * XMLParseException.
 */
public interface HTMLErrorReporter {

	//
	// Public methods
	//

	/** Format message. */
	public String formatMessage(String key, Object[] args);

	/** Report a warning. */
	public void reportWarning(String key, Object[] args)
			throws XMLParseException;

	/** Report an error. */
	public void reportError(String key, Object[] args) throws XMLParseException;

} // interface HTMLErrorReporter
