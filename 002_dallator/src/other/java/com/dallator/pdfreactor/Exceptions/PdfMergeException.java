/*
 * PDFreactorException subtype for merge failures, with constructors for no arguments, a message, a
 * cause, or both.
 */
package com.dallator.pdfreactor.Exceptions;

public class PdfMergeException extends PDFreactorException {

	public PdfMergeException() {

		super();
		
	}

	public PdfMergeException(String message) {

		super(message);

	}

	public PdfMergeException(Throwable cause) {

		super(cause);
	}

	public PdfMergeException(String message, Throwable cause) {

		super(message, cause);

	}

}
