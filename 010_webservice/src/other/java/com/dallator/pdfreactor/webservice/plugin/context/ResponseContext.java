/*
 * Passes the status and the request headers to a ResponseFilterPlugin, together with a response
 * builder already set to that status. Any status of 300 or above counts as an error: 200 does not,
 * while 302 and 500 do.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ResponseContext {
	private final int status;
	private final Response.ResponseBuilder response;
	private final boolean error;
	private final HttpHeaders requestHeaders;

	ResponseContext(int status, HttpHeaders requestHeaders) {
		this.status = status;
		this.requestHeaders = requestHeaders;
		this.response = Response.status(status);
		this.error = status >= 300;
	}

	public Response.ResponseBuilder getResponse() {
		return response;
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
}
