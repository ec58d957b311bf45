package com.dallator.pdfreactor.javascript;

/**
 * Thrown when an object handed in through the JavaScript API (an attachment, a PDF script action,
 * ...) is incomplete or invalid. The message names the API type, e.g.
 * "Attachment: Property 'name' must be defined.".
 */
public class JsApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsApiException(String typeName, String message) {
		super(typeName + ": " + message);
	}
}
