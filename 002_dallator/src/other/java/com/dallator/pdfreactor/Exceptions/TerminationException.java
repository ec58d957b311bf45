/*
 * Message-only PDFreactorException subtype that signals terminated processing.
 */
package com.dallator.pdfreactor.Exceptions;

public class TerminationException extends PDFreactorException {

	public TerminationException(String message) {

		super(message);
		
	}

}
