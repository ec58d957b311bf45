/*
 * Checked exception carrying only a message; ApiType throws it when an exposed class fails its
 * setter and getter check.
 */
package com.dallator.pdfreactor.api;

public class ApiException extends Exception {

	public ApiException(String message) {

		super(message);

	}

}
