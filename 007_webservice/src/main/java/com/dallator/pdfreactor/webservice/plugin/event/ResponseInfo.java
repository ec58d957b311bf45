/*
 * Outcome of a response for response filters: HTTP status, request headers, document id, optional
 * fault, and a ResponseBuilder prepared with that status.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ResponseInfo {

	private final int status;
	private final Response.ResponseBuilder responseBuilder;
	private final HttpHeaders requestHeaders;
	private final String errorId;
	private final boolean error;
	private final String documentId;
	private final WebserviceFault fault;

	/**
	 * error is true when a fault is given or the status is 300 or more. errorId is the fault's id
	 * if there is one, otherwise "serviceError" for an error status, otherwise null. For example,
	 * 404 without a fault gives "serviceError", and 200 gives null.
	 */
	ResponseInfo(int status, HttpHeaders requestHeaders, WebserviceFault e, String documentId) {
		this.status = status;
		this.requestHeaders = requestHeaders;
		this.responseBuilder = Response.status(status);
		this.error = e != null || status >= 300;
		this.documentId = documentId;
		this.fault = e;
		if (e != null) {
			errorId = e.getErrorId();
		} else if (error) {
			errorId = "serviceError";
		} else {
			errorId = null;
		}
	}

	/**
	 * Returns the same builder on every call, so anything set on it persists across callers.
	 */
	public Response.ResponseBuilder getResponse() {
		return responseBuilder;
	}

	public int getStatus() {
		return status;
	}

	public HttpHeaders getRequestHeaders() {
		return requestHeaders;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorId() {
		return errorId;
	}
	
	public String getDocumentId() {
		return documentId;
	}
	
	public WebserviceFault getFault() {
		return fault;
	}
	
}
