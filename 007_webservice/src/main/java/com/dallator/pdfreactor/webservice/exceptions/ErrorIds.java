/*
 * Holds the string identifiers that fault classes place in their ErrorId annotation.
 * WebserviceFault.getErrorId reads that annotation back at runtime, so each value here is the
 * error ID a client receives.
 */
package com.dallator.pdfreactor.webservice.exceptions;

/**
 * Error IDs of the {@link WebserviceFault} classes, as used in their {@code ErrorId} annotation.
 */
public interface ErrorIds {

	/**
	 * These are compile-time constants, which Java requires for annotation arguments. Changing a
	 * value changes the ID that clients see.
	 */
	String ASYNC_UNAVAILABLE = "asyncUnavailable";
	String BAD_REQUEST = "badRequest";
	String COMMAND_REJECTED = "commandRejected";
	String CONVERSION_ABORTED = "conversionAborted";
	String CONVERSION_FAILURE = "conversionFailure";
	String DOCUMENT_NOT_FOUND = "documentNotFound";
	String INVALID_CLIENT = "invalidClient";
	String INVALID_CONFIGURATION = "invalidConfiguration";
	String NO_CONFIGURATION = "noConfiguration";
	String NO_INPUT_DOCUMENT = "noInputDocument";
	String REQUEST_REJECTED = "requestRejected";
	String SERVICE_UNAVAILABLE = "serviceUnavailable";
	String UNAUTHORIZED = "unauthorized";
	String UNPROCESSABLE_CONFIGURATION = "unprocessableConfiguration";

}
