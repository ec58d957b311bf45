/*
 * Base exception for user agent failures, such as a missing HTTP client dependency. getType
 * reports USER_AGENT for it and, unless overridden, for its subclasses.
 */
package com.dallator.pdfreactor.useragent.exceptions;

import com.dallator.pdfreactor.Exceptions.ExceptionType;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;

public class UserAgentException extends PDFreactorException {

	private static final long serialVersionUID = -1195412411951212257L;

	public UserAgentException(String message) {
		super(message);
	}

	@Override
	public ExceptionType getType() {
		return ExceptionType.USER_AGENT;
	}

}
