/*
 * Builds JAX-RS responses for the REST service from one central method, defaultResponse. Every
 * public method fixes a status and optional entity, location, filename or warning, then calls
 * defaultResponse. That method takes a builder from a ResponseInfo made by the event factory, adds
 * CORS headers, the headers and cookies from the info, entity, location and download headers, and
 * the error media type. Every header goes through addHeader, which drops names listed in the
 * disable-headers setting. A registered ResponseFilterProvider may finally replace the built
 * response.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableHeadersParameter;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.ResponseFilterProvider;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.pdfreactor.webservice.rest.output.SizedEntity;
import com.dallator.pdfreactor.webservice.support.MimeTypes;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.ResponseFactory;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.util.annotations.Obfuscation;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * REST-specific implementation of {@link ResponseFactory}.
 *
 */
@Obfuscation(exclude = true)
public final class ResponseFactoryRest implements ResponseFactory {

	private final HttpHeaders headers;
	private final ResponseFilterProvider responseFilter;
	/**
	 * Read once per instance from the configuration. Header names are lowercased before lookup, so
	 * only lowercase entries take effect.
	 */
	private final List<String> hideHeaders = ServiceContext.getConfiguration().getParam(DisableHeadersParameter.class).value();

	/**
	 * Holds the builder of the response currently being built, so that setHeader and setCookie can
	 * reach it. Because of this, one instance should build one response at a time.
	 */
	private Response.ResponseBuilder response;

	public ResponseFactoryRest(HttpHeaders headers) {
		this.headers = headers;
		// Stays null when no plugin is registered, and getResponse then builds the standard
		// response.
		this.responseFilter = ServiceContext.getProvider(ResponseFilterProvider.class);
	}

	public Response ok() {
		return successResponse(Response.Status.OK);
	}

	@Override
	public Response ok(Object entity) {
		return successResponse(Response.Status.OK, entity);
	}

	public Response ok(Object entity, URI location) {
		return successResponse(Response.Status.OK, entity, location, null, null);
	}

	@Override
	public Response ok(Object entity, String warning) {
		return successResponse(Response.Status.OK, entity, null, null, warning);
	}

	public Response download(Object entity, String filename, String warning) {
		return successResponse(Response.Status.OK, entity, null, filename, warning);
	}

	public Response created(Object entity, URI location, String warning) {
		return successResponse(Response.Status.CREATED, entity, location, null, warning);
	}

	@Override
	public Response noContent() {
		return successResponse(Response.Status.NO_CONTENT);
	}

	/**
	 * No entity; the location is typically used to point at the resource to poll.
	 */
	public Response accpeted(URI location, String warning) {
		return successResponse(Response.Status.ACCEPTED, null, location, null, warning);
	}

	/**
	 * The HTTP status code comes from the fault itself.
	 */
	public Response error(WebserviceFault fault, Object entity) {
		return errorResponse(fault, fault.getStatusCode(), entity, null);
	}

	public Response notImplemented() {
		return defaultResponse(null, Response.Status.NOT_IMPLEMENTED.getStatusCode(), null, null, null, null);
	}

	private Response successResponse(final Response.Status status) {
		return defaultResponse(null, status.getStatusCode(), null, null, null, null);
	}

	private Response successResponse(final Response.Status status, Object entity) {
		return defaultResponse(null, status.getStatusCode(), entity, null, null, null);
	}

	private Response successResponse(final Response.Status status, Object entity, URI location, String filename, String warning) {
		return defaultResponse(null, status.getStatusCode(), entity, location, filename, warning);
	}

	private Response errorResponse(WebserviceFault fault, final int code, Object entity, URI location) {
		return defaultResponse(fault, code, entity, location, null, null);
	}

	private Response defaultResponse(WebserviceFault cause, final int httpCode, Object entity, URI location, String filename, String warning) {
		ResponseInfo info = ServiceContext.getInstance().getEventFactory().createResponseInfo(httpCode, headers, cause, warning);

		// This must be assigned before ResponseCreator.addHeaders, since its callbacks write
		// through this field and do nothing while it is null.
		response = info.getResponse();

		// Default CORS headers, sent with every response unless disabled.
		addHeader(response, "Access-Control-Allow-Methods", "GET, PUT, POST, DELETE");
		addHeader(response, "Access-Control-Allow-Credentials", true);
		addHeader(response, "Access-Control-Expose-Headers", "Location");

		// copy the headers and cookies of the response info to the builder
		ResponseCreator.addHeaders(this::setHeader, this::setCookie, info);

		// handle entity
		if (entity != null) {
			response.entity(entity);
			// Content-Length is set only for a known, positive size; 0 or a negative value leaves
			// the header out.
			if (entity instanceof SizedEntity) {
				long entitySize = ((SizedEntity) entity).getEntitySize();
				if (entitySize > 0) {
					addHeader(response, "Content-Length", Long.toString(entitySize));
				}
			}
		}
		if (location != null) {
			addHeader(response, HttpHeaders.LOCATION, location.toString());
		}
		if (filename != null) {
			// Makes clients save the entity as a download under the given name.
			addHeader(response, HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + '"');
		}

		// Echoes the first Origin value back as the allowed origin.
		if (headers != null && headers.getRequestHeader("Origin") != null) {
			addHeader(response, "Access-Control-Allow-Origin", headers.getRequestHeader("Origin").get(0));
		}

		// The allowed headers are every header name in the request plus the requested preflight
		// headers. For example, a request carrying Origin and Accept that asks for X-Foo yields
		// "Origin, Accept, X-Foo", with the first names in key-set order.
		List<String> allowedHeaders = new LinkedList<>();
		if (headers != null && headers.getRequestHeaders() != null && !headers.getRequestHeaders().isEmpty()) {
			allowedHeaders.addAll(headers.getRequestHeaders().keySet());
		}
		if (headers != null && headers.getRequestHeader("Access-Control-Request-Headers") != null) {
			allowedHeaders.addAll(headers.getRequestHeader("Access-Control-Request-Headers"));
		}
		if (!allowedHeaders.isEmpty()) {
			addHeader(response, "Access-Control-Allow-Headers", WebserviceToolkit.join(allowedHeaders, ", "));
		}
		// Only error responses get an explicit type: the first supported type the client accepts,
		// otherwise text/plain.
		if (info.isError()) {
			String mediaType = findAcceptableMediaType();
			if (mediaType != null) {
				response.type(mediaType);
			} else {
				response.type("text/plain");
			}
		}

		return getResponse(info, cause);
	}

	/** @return actual Response object respecting possibly registered ResponseFilter */
	private Response getResponse(ResponseInfo info, WebserviceFault cause) {
		if (responseFilter != null) {
			Response actual = null;
			// The filter sees success and error separately, and a null result falls back to the
			// unfiltered response.
			if (info.isError()) {
				actual = responseFilter.error(info);
			} else {
				actual = responseFilter.success(info);
			}
			if (actual != null)
				return actual;
		}

		// No filter registered or the filter returned null: build the standard response
		return info.getResponse().build();
	}

	private String findAcceptableMediaType() {
		if (headers.getAcceptableMediaTypes() != null) {
			for (String mediaType : MimeTypes.SUPPORTED_TYPES) {
				if (headers.getAcceptableMediaTypes().contains(javax.ws.rs.core.MediaType.valueOf(mediaType))) {
					return mediaType;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the header if it has not been specified in {@link com.dallator.pdfreactor.webservice.configuration.parameters.DisableHeadersParameter}.
	 * 
	 * @param response
	 *          the response that should receive the header
	 * @param headerName
	 *          the name of the header
	 * @param headerValue
	 *          the value of the header
	 * @see #hideHeaders
	 */
	private void addHeader(Response.ResponseBuilder response, String headerName, Object headerValue) {
		// A null list hides nothing.
		if (hideHeaders == null || !hideHeaders.contains(headerName.toLowerCase())) {
			response.header(headerName, headerValue);
		}
	}

	/**
	 * Callback for ResponseCreator.addHeaders, so copied headers are also subject to the
	 * disable-headers setting.
	 */
	private void setHeader(String key, String value) {
		if (response != null)
			addHeader(response, key, value);
	}

	/**
	 * Cookies get path "/", the default max age, and no secure flag. They bypass the
	 * disable-headers check.
	 */
	private void setCookie(String key, String value) {
		if (response != null)
			response.cookie(new NewCookie(key, value, "/", null, null, NewCookie.DEFAULT_MAX_AGE, false));
	}

}
