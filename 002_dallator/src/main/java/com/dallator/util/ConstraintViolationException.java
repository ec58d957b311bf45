/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package com.dallator.util;

public class ConstraintViolationException extends RuntimeException {

	public ConstraintViolationException(String message) {
		super(message);
	}

}
