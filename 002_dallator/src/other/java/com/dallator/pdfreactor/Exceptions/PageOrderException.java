/*
 * Exception for a page order expression that cannot be parsed; the factories build a message from
 * the failing fragment, an optional detail and the full expression.
 */
package com.dallator.pdfreactor.Exceptions;

public class PageOrderException extends PDFreactorException {

	public static PageOrderException create(String fullPageOrder, String substring) {

		return PageOrderException.create(fullPageOrder, substring, null);

	}

	/**
	 * With fragment x, detail bad and full expression 1,x the message reads: Unparsable page order
	 * expression: "x" (bad). Full expression: "1,x". A null detail drops the parenthesised part.
	 */
	public static PageOrderException create(String fullPageOrder, String substring, String message) {

		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append("Unparsable page order expression: \"");
		messageBuilder.append(substring);
		messageBuilder.append("\"");

		if (message != null) {

			messageBuilder.append(" (");
			messageBuilder.append(message);
			messageBuilder.append(")");

		}

		messageBuilder.append(". Full expression: \"");
		messageBuilder.append(fullPageOrder);
		messageBuilder.append("\".");

		return new PageOrderException(messageBuilder.toString());

	}

	public PageOrderException(String msg) {

		super(msg);

	}

}
