/*
 * Sets HTTP response headers and cookies for SOAP replies and returns the reply value unchanged.
 * Each ok or noContent call builds a response context from the CXF message and an optional
 * document id, then applies the resulting headers through this object's setHeader and setCookie.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.support.HeaderCookieSetter;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;

import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.Message;

public final class ResponseFactorySoap implements HeaderCookieSetter {

	private final Message message;
	private final HttpServletResponse response;

	public ResponseFactorySoap(MessageContext messageContext, HttpServletResponse response) {
		// The cast needs the CXF runtime's own MessageContext type, and fails with a
		// ClassCastException under any other JAX-WS implementation.
		message = ((WrappedMessageContext) messageContext).getWrappedMessage();
		this.response = response;
	}

	public Object ok(Object description) {
		applyResponseContext(null);
		return description;
	}

	/**
	 * Same as ok(description), but passes the document id on to the response context.
	 */
	public Object ok(Object description, String documentId) {
		applyResponseContext(documentId);
		return description;
	}

	public Object noContent() {
		applyResponseContext(null);
		return null;
	}

	private void applyResponseContext(String documentId) {
		ResponseHeaders.applyResponseHeaders(this, ServiceContext.getInstance().getContextFactory().createResponseContext(message, documentId));
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void setCookie(String name, String value) {
		// Uses addHeader, not setHeader, so several cookies can be sent in one response. Each
		// cookie is scoped to the path /, for example "a=b;PATH=/".
		response.addHeader("Set-Cookie", name + "=" + value + ";PATH=/");
	}

}
