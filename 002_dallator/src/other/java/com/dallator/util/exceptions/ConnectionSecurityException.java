/*
 * IOException whose message fills a fixed template with what prevented a URL connection and why;
 * asRuntimeException copies only that message unchecked.
 */
package com.dallator.util.exceptions;

import java.io.IOException;

public class ConnectionSecurityException extends IOException {

	private static final String SECURITY_MESSAGE = "URL connection prevented by %s. Reason: %s";

	private static final long serialVersionUID = -942213615261890462L;

	public ConnectionSecurityException(String prevented, String reason) {
		super(String.format(SECURITY_MESSAGE, prevented, reason));
	}

	public RuntimeException asRuntimeException() {
		return new RuntimeException(getMessage());
	}

}
