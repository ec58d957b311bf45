/*
 * Unchecked exception carrying an optional message and cause.
 */
package com.dallator.util.jclclone;

import java.util.Objects;

public class LogConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 8486587136871052495L;
	@Deprecated
	protected Throwable cause;

	public LogConfigurationException() {
		super();
	}

	public LogConfigurationException(String message) {
		super(message);
	}

	public LogConfigurationException(String message, Throwable cause) {
		super(message, cause);
		this.cause = cause;
	}

	public LogConfigurationException(Throwable cause) {
		// Objects.toString gives the cause's text as the message, or a null message when the cause
		// is null.
		this(Objects.toString(cause, null), cause);
	}
}
