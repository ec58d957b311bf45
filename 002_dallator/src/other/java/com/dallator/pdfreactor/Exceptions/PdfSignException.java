/*
 * PDFreactorException subtype for signing failures, with constructors for a message, a message and
 * cause, or another PDFreactorException.
 */
package com.dallator.pdfreactor.Exceptions;

public class PdfSignException extends PDFreactorException {

	private static final long serialVersionUID = 9066270813091399099L;

	public PdfSignException() {

		super();

	}

	/**
	 * Copies only the message of the given exception; its cause and stack trace are not carried
	 * over.
	 */
	public PdfSignException(PDFreactorException e) {

		super(e.getMessage());

	}

	public PdfSignException(String message) {

		super(message);

	}

	public PdfSignException(String message, Throwable cause) {

		super(message, cause);

	}

}
