/*
 * Message-only PDFreactorException subtype used to report a missing resource.
 */
package com.dallator.pdfreactor.Exceptions;

public class MissingResourceException extends PDFreactorException {

	public MissingResourceException(String message) {

		super(message);
		
	}

}
