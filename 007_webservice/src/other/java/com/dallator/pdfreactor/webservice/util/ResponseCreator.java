/*
 * Stamps the web service's standard headers onto two kinds of outgoing traffic: responses written
 * through a ResponseFactory, and callback requests sent over a URLConnection. Both paths set
 * no-cache and the service name-and-version header. Both add the error ID header only when the
 * response info or event reports an error. The create overloads build the REST response factory
 * from JAX-RS headers or the SOAP one from a message context and servlet response.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.pdfreactor.webservice.rest.ResponseFactoryRest;
import com.dallator.pdfreactor.webservice.soap.ResponseFactorySoap;
import com.dallator.util.annotations.Obfuscation;

import java.net.URLConnection;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.xml.ws.handler.MessageContext;

@Obfuscation( exclude = true)
public class ResponseCreator {

    /**
     * Shared prefix of the custom service and error ID header names.
     */
    private final static String HEADER_RO_PREFIX = "X-RO-";

    public final static String HEADER_RO_SERVICE = HEADER_RO_PREFIX + "Service";

    public final static String HEADER_RO_ERROR_ID = HEADER_RO_PREFIX + "Error-ID";

    /**
     * The cookie's value is the document ID, set only when the response info carries one.
     */
    public final static String STICKY_COOKIE_NAME = "ROPRWS";

    public final static String NO_CACHE = "no-cache";

    public final static String DEFAULT_ERROR_ID = "serviceError";

    public static ResponseFactoryRest create(HttpHeaders headers) {
        return new ResponseFactoryRest(headers);
    }

    public static ResponseFactorySoap create(MessageContext messageContext, HttpServletResponse response) {
        return new ResponseFactorySoap(messageContext, response);
    }

    public static void addHeaders(ResponseFactory responseFactory, ResponseInfo responseInfo) {
        responseFactory.setHeader(HttpHeaders.CACHE_CONTROL, NO_CACHE);
        responseFactory.setHeader(HEADER_RO_SERVICE, AbstractWebservice.NAME_WITH_VERSION);
        if (responseInfo.getDocumentId() != null) {
            responseFactory.setCookie(STICKY_COOKIE_NAME, responseInfo.getDocumentId());
        }
        // Successful responses carry no error ID header at all.
        if (responseInfo.isError()) {
            responseFactory.setHeader(HEADER_RO_ERROR_ID, responseInfo.getErrorId());
        }
    }

    public static void addHeaders(URLConnection connection, CallbackEvent event) {
        connection.setRequestProperty(HttpHeaders.CACHE_CONTROL, NO_CACHE);
        connection.setRequestProperty(HEADER_RO_SERVICE, AbstractWebservice.NAME_WITH_VERSION);
        // The user agent reuses the same name-and-version string as the service header.
        connection.setRequestProperty(HttpHeaders.USER_AGENT, AbstractWebservice.NAME_WITH_VERSION);
        // Skipped when the event has no content type or it is NONE, so only events with a real
        // payload type declare a Content-Type.
        if (event.getContentType() != null && event.getContentType() != WebserviceData.ContentType.NONE) {
            connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, WebserviceToolkit.getMediaTypeString(event.getContentType()));
        }
        if (event.isError()) {
            connection.setRequestProperty(HEADER_RO_ERROR_ID, event.getErrorId());
        }
    }
}
