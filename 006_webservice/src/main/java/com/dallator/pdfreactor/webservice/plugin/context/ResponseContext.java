/*
 * Describes the outcome of a webservice call for plugins. It holds the HTTP status, the request
 * headers (null when none were available), the document id and a JAX-RS ResponseBuilder that is
 * already set to that status. It also derives whether the call failed and which error id goes with
 * the failure.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class ResponseContext {
    private final int status;
    private final ResponseBuilder response;
    private final HttpHeaders requestHeaders;
    private final String errorId;
    private final boolean error;
    private final String documentId;

    ResponseContext(int status, HttpHeaders requestHeaders, WebserviceFault webserviceFault, String documentId) {
        this.status = status; // NOSONAR
        this.requestHeaders = requestHeaders; // NOSONAR
        this.response = Response.status(this.status);
        // A fault always means an error, and so does any status of 300 or more. With status 404
        // and no fault, error is true and errorId is "serviceError". With status 200 and no fault,
        // both are false and null.
        this.error = webserviceFault != null || status >= 300;
        this.documentId = documentId; // NOSONAR
        errorId = error ? webserviceFault!=null? webserviceFault.getErrorId() : "serviceError" : null;
    }

    public ResponseBuilder getResponse() {
        return response; // NOSONAR
    }

    public int getStatus() {
        return status; // NOSONAR
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders; // NOSONAR
    }

    public boolean isError() {
        return error;
    }

    public String getErrorId() {
        return errorId; // NOSONAR
    }

    public String getDocumentId() {
        return documentId; // NOSONAR
    }

}
