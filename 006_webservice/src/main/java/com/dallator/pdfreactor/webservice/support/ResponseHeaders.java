/*
 * Defines the header and cookie names used on webservice responses, creates the REST and SOAP
 * response factories, and applies the common response headers through a HeaderCookieSetter.
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.plugin.context.ResponseContext;
import com.dallator.pdfreactor.webservice.rest.ResponseFactoryRest;
import com.dallator.pdfreactor.webservice.soap.ResponseFactorySoap;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.xml.ws.handler.MessageContext;

public class ResponseHeaders {

	/**
	 * Prefix for the custom headers, giving X-RO-Service and X-RO-Error-ID.
	 */
	private static final String HEADER_PREFIX = "X-RO-";

	public static final String SERVICE_HEADER = HEADER_PREFIX + "Service";

	public static final String ERROR_ID_HEADER = HEADER_PREFIX + "Error-ID";

    public static final String DOCUMENT_COOKIE = "ROPRWS";

	public static final String NO_CACHE_VALUE = "no-cache";

	public static final String SERVICE_ERROR = "serviceError";

	public static ResponseFactoryRest restResponseFactory(HttpHeaders headers) {
		return new ResponseFactoryRest(headers);
	}

	public static ResponseFactorySoap soapResponseFactory(MessageContext msgCtx, HttpServletResponse httpResponse) {
		return new ResponseFactorySoap(msgCtx, httpResponse);
	}

	/**
	 * Cache-Control no-cache and the service name with version are always set. The document cookie
	 * is added only when the context has a document id, and the error id header only when the
	 * context reports an error.
	 */
	public static void applyResponseHeaders(final HeaderCookieSetter headerCookieSetter, final ResponseContext context) {
	    headerCookieSetter.setHeader(HttpHeaders.CACHE_CONTROL, NO_CACHE_VALUE);
	    headerCookieSetter.setHeader(SERVICE_HEADER, AbstractWebservice.NAME_WITH_VERSION);
	    if (context.getDocumentId() != null) {
	        headerCookieSetter.setCookie(DOCUMENT_COOKIE, context.getDocumentId());
	    }
        if (context.isError()) {
            headerCookieSetter.setHeader(ERROR_ID_HEADER, context.getErrorId());
        }
	}

}
