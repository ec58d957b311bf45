package com.dallator.pdfreactor.webservice.exceptions;

/**
 * Collection of IDs for pdfreactor exceptions.
 */
public interface ErrorIds {
    /**
     * ID for "Async Unavailable" exceptions.
     */
    String ASYNC_UNAVAILABLE = "asyncUnavailable";

    /**
     * ID for "Bad Request" exceptions.
     */
    String BAD_REQUEST = "badRequest";

    /**
     * ID for "Conversion Aborted" exceptions.
     */
    String CONVERSION_ABORTED= "conversionAborted";

    /**
     * ID for "Conversion Failure" exceptions.
     */
    String CONVERSION_FAILURE = "conversionFailure";

    /**
     * ID for "Document not Found" exceptions.
     */
    String DOCUMENT_NOT_FOUND = "documentNotFound";

    /**
     * ID for "Invalid Client" exceptions.
     */
    String INVALID_CLIENT = "invalidClient";

    /**
     * ID for "Invalid Configuration" exceptions.
     */
    String INVALID_CONFIGURATION = "invalidConfiguration";

    /**
     * ID for "No Configuration" exceptions.
     */
    String NO_CONFIGURATION = "noConfiguration";

    /**
     * ID for "No Input Document" exceptions.
     */
    String NO_INPUT_DOCUMENT = "noInputDocument";

    /**
     * ID for "Request Rejected" exceptions.
     */
    String REQUEST_REJECTED = "requestRejected";

    /**
     * ID for "Service Unavailable" exceptions.
     */
    String SERVICE_UNAVAILABLE = "serviceUnavailable";

    /**
     * ID for "Unauthorized" exceptions.
     */
    String UNAUTHORIZED = "unauthorized";

    /**
     * ID for "Unprocessable Configuration" exceptions.
     */
    String UNPROCESSABLE_CONFIGURATION = "unprocessableConfiguration";
}
