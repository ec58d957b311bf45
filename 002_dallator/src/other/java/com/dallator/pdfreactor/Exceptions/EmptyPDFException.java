/*
 * Exception for a page order expression that selects no pages; its factory quotes the whole
 * expression inside a fixed message.
 */
package com.dallator.pdfreactor.Exceptions;

public class EmptyPDFException extends PDFreactorException {

	public static EmptyPDFException create(String pageOrderString) {

		StringBuilder message = new StringBuilder();
		message.append("Indicated page order results in empty PDF. Full expression: \"");
		message.append(pageOrderString);
		message.append("\".");

		return new EmptyPDFException(message.toString());

	}

	public EmptyPDFException(String msg) {

		super(msg);

	}

}
