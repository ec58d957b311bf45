/*
 * String identifiers for the kinds of webservice error; fault classes such as CommandRejectedFault
 * and ConversionFailureFault reference them in their @ErrorId annotation to tag which error they
 * represent.
 */
package com.dallator.pdfreactor.webservice.exceptions;

public interface ErrorCodes {
 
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
