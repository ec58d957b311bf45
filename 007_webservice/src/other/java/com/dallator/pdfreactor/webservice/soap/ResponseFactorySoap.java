/*
 * Adapts SOAP calls to the common response factory. Each ok or noContent call adds response
 * headers built from the CXF message and an optional request id, then returns the payload, or
 * null, for the SOAP layer to serialize. Headers and cookies go straight onto the servlet
 * response.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.ResponseFactory;

import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.Message;

public final class ResponseFactorySoap implements ResponseFactory {

	private final Message message;
	private final HttpServletResponse response;

	public ResponseFactorySoap(MessageContext messageContext, HttpServletResponse response) {
		super();

		// Requires a CXF WrappedMessageContext; any other MessageContext makes this cast throw
		// ClassCastException.
		this.message = ((WrappedMessageContext)messageContext).getWrappedMessage();
		this.response = response;
	}

	public Object ok(Object object) {
		addResponseHeaders(null);

		return object;
	}

	public Object ok(Object object, String requestId) {
		addResponseHeaders(requestId);

		return object;
	}

	public Object noContent() {
		addResponseHeaders(null);

		return null;
	}

	private void addResponseHeaders(String requestId) {
		ResponseCreator.addHeaders(this, WebserviceRuntime.getInstance().getEventFactory().createResponseInfo(message, requestId));
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void setCookie(String name, String value) {
		// Example: name "a" and value "b" give "a=b;PATH=/". addHeader keeps earlier Set-Cookie
		// headers, whereas setHeader replaces a header of the same name.
		String cookie = name + "=" + value + ";PATH=/";

		response.addHeader("Set-Cookie", cookie);
	}
}
