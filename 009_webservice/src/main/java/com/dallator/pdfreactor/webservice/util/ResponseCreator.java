/*
 * Builds the REST or SOAP response factory and writes the standard headers the service sends.
 * These go on client responses and on outgoing callback requests. Headers and cookies are passed
 * in as BiConsumers, so the same rules serve either transport.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.pdfreactor.webservice.rest.ResponseFactoryRest;
import com.dallator.pdfreactor.webservice.soap.ResponseFactorySoap;
import com.dallator.util.annotations.Obfuscation;

import java.net.URLConnection;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.xml.ws.handler.MessageContext;

/**
 * Helper class to create ResponseFactories and to add standard server response headers. 
 * 
 */
@Obfuscation(exclude = true)
public class ResponseCreator {

	// HTTP headers
	private static final String HEADER_RO_PREFIX = "X-RO-";
	/**
	 * Resolves to X-RO-Service, and the error header resolves to X-RO-Error-ID.
	 */
	public static final String HEADER_RO_SERVICE = HEADER_RO_PREFIX + "Service";
	public static final String HEADER_RO_ERROR_ID = HEADER_RO_PREFIX + "Error-ID";
	/**
	 * Name of the cookie that carries a response's document id.
	 */
	public static final String STICKY_COOKIE_NAME = "ROPRWS";
	public static final String NO_CACHE = "no-cache";

	public static final String DEFAULT_ERROR_ID = "serviceError";
	
	public static ResponseFactoryRest create(HttpHeaders headers) {
		return new ResponseFactoryRest(headers);
	}
	
	public static ResponseFactorySoap create(MessageContext context, HttpServletResponse response) {
		return new ResponseFactorySoap(context, response);
	}

	public static void addHeaders(BiConsumer<String, String> headerAdder, BiConsumer<String, String> cookieAdder, ResponseInfo responseInfo) {

		headerAdder.accept(HttpHeaders.CACHE_CONTROL, NO_CACHE);
		// With version info hidden, clients see only a generic service name instead of
		// NAME_WITH_VERSION.
		if(ServiceContext.getConfiguration().isHideVersionInfo()) {
			headerAdder.accept(HEADER_RO_SERVICE, "PDFreactor Web Service");
		} else {
			headerAdder.accept(HEADER_RO_SERVICE, AbstractWebservice.NAME_WITH_VERSION);
		}
		// The cookie is set only for responses tied to a document, and the error id header only
		// for error responses.
		if (responseInfo.getDocumentId() != null) {
			cookieAdder.accept(STICKY_COOKIE_NAME, responseInfo.getDocumentId());
		}
		if (responseInfo.isError()) {
			headerAdder.accept(HEADER_RO_ERROR_ID, responseInfo.getErrorId());
		}
	}

	public static void addHeaders(URLConnection connection, CallbackEvent callbackEvent) {
		connection.setRequestProperty(HttpHeaders.CACHE_CONTROL, NO_CACHE);
		// Callback requests always carry the full name and version, in this header and in
		// User-Agent, regardless of hideVersionInfo.
		connection.setRequestProperty(HEADER_RO_SERVICE, AbstractWebservice.NAME_WITH_VERSION);
		connection.setRequestProperty(HttpHeaders.USER_AGENT, AbstractWebservice.NAME_WITH_VERSION);
		// Content-Type is sent only when the event has a real type; NONE and null leave it out.
		if(callbackEvent.getContentType() != null && callbackEvent.getContentType() != WebserviceData.ContentType.NONE) {
			connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, WebserviceToolkit.getMediaTypeString(callbackEvent.getContentType()));
		}
		if (callbackEvent.isError()) {
			connection.setRequestProperty(HEADER_RO_ERROR_ID, callbackEvent.getErrorId());
		}
	}
}
