/*
 * Builds JAX-RS responses for the web service's REST layer. Every public status method passes
 * through defaultResponse. That method gets a ResponseInfo from the runtime's event factory and
 * stores its builder in the shared response field. It then adds CORS, Location and
 * Content-Disposition headers, and for errors a content type, before a registered
 * ResponseFilterProvider may replace the built result. Each header passes through addHeader, which
 * drops names listed in the DisableHeadersParameter. setHeader and setCookie act on whichever
 * builder was created most recently, so they only have an effect after a response method has run.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableHeadersParameter;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.ResponseFilterProvider;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.pdfreactor.webservice.util.MediaType;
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
import javax.ws.rs.core.Response.Status;

/**
 * @see ResponseFactory
 */
@Obfuscation(exclude = true)
public final class ResponseFactoryRest implements ResponseFactory {

  // ~ Instance fields
  // --------------------------------------------------------------------------------------------------------------------

  private final HttpHeaders headers;
  private final ResponseFilterProvider responseFilter;
  /**
   * Read once per instance. Names are compared after lowercasing, so only lowercase entries in
   * this list ever hide a header. For example, "location" hides Location but "Location" hides
   * nothing.
   */
  private final List<String> hideHeaders = (List<String>) WebserviceRuntime.getConfiguration().getParam(DisableHeadersParameter.class).value();
  /**
   * Replaced on every defaultResponse call. It stays null until the first one runs.
   */
  private Response.ResponseBuilder response;

  // ~ Constructors
  // ---------------------------------------------------------------------------------------------------------------------

  public ResponseFactoryRest(HttpHeaders headers) {
    this.headers = headers;
    // May be null when no filter provider is registered. getResponse then builds the
    // ResponseInfo's builder directly.
    this.responseFilter = (ResponseFilterProvider) WebserviceRuntime.getProvider(ResponseFilterProvider.class);
  }

  // ~ Methods
  // ------------------------------------------------------------------------------------------------------------------------

  public Response ok() {
    return successResponse(Status.OK);
  }

  public Response ok(final Object entity) {
    return successResponse(Status.OK, entity);
  }

  public Response ok(final Object entity, final URI location) {
    return successResponse(Status.OK, entity, location, null, null);
  }

  public Response ok(final Object entity, String identifier) {
    return successResponse(Status.OK, entity, null, null, identifier);
  }

  /**
   * The filename is placed inside double quotes in an attachment Content-Disposition header
   * exactly as given.
   */
  public Response download(final Object entity, final String downloadName, String identifier) {
    return successResponse(Status.OK, entity, null, downloadName, identifier);
  }

  public Response created(final Object entity, final URI location, String identifier) {
    return successResponse(Status.CREATED, entity, location, null, identifier);
  }

  public Response noContent() {
    return successResponse(Status.NO_CONTENT);
  }

  /**
   * Sends no entity, only the Location header and the identifier that goes to the ResponseInfo.
   */
  public Response accpeted(final URI location, String identifier) {
    return successResponse(Status.ACCEPTED, null, location, null, identifier);
  }

  public Response badRequest(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.BAD_REQUEST, entity);
  }

  public Response notFound(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.NOT_FOUND, entity);
  }

  public Response unprocessableEntity(WebserviceFault fault, Object entity) {
    // WebDAV 422 status code is not defined in JAX-RS Status enum
    return errorResponse(fault, 422, entity);
  }

  public Response serviceUnavailable(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.SERVICE_UNAVAILABLE, entity);
  }

  public Response internalServerError(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.INTERNAL_SERVER_ERROR, entity);
  }

  public Response unauthorized(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.UNAUTHORIZED, entity);
  }

  public Response forbidden(final WebserviceFault fault, final Object entity) {
    return errorResponse(fault, Status.FORBIDDEN, entity);
  }
  
  /**
   * Goes straight to defaultResponse with no fault and no entity.
   */
  public Response notImplemented() {
    return defaultResponse(null, Status.NOT_IMPLEMENTED.getStatusCode(), null, null, null, null);
  }

  private Response successResponse(final Status status) {
    return defaultResponse(null, status.getStatusCode(), null, null, null, null);
  }

  private Response errorResponse(final WebserviceFault fault, final Status status, final Object entity) {
    return defaultResponse(fault, status.getStatusCode(), entity, null, null, null);
  }

  private Response successResponse(final Status status, final Object entity) {
    return defaultResponse(null, status.getStatusCode(), entity, null, null, null);
  }

  private Response successResponse(final Status status, final Object entity, final URI location, String filename, String identifier) {
    return defaultResponse(null, status.getStatusCode(), entity, location, filename, identifier);
  }

  /**
   * Takes a raw int status so that codes outside the Status enum, such as 422, can use the same
   * path.
   */
  private Response errorResponse(final WebserviceFault fault, final int status, final Object entity) {
    return errorResponse(fault, status, entity, null);
  }

  private Response errorResponse(final WebserviceFault fault, final int status, final Object entity, final URI location) {
    return defaultResponse(fault, status, entity, location, null, null);
  }

  private Response defaultResponse(final WebserviceFault fault, final int status, final Object entity, final URI location, String filename, String identifier) {
    final ResponseInfo info = WebserviceRuntime.getInstance().getEventFactory().createResponseInfo(status, headers, fault, identifier);
    // Assigned before ResponseCreator.addHeaders receives this factory, so any setHeader or
    // setCookie calls made during that step find a builder.
    response = info.getResponse();
    // These CORS headers are added to every response, success or error, unless hideHeaders
    // suppresses them.
    addHeader(response, "Access-Control-Allow-Methods", "GET, PUT, POST, DELETE");
    addHeader(response, "Access-Control-Allow-Credentials", true);
    addHeader(response, "Access-Control-Expose-Headers", "Location");
    ResponseCreator.addHeaders(this, info);

    if (entity != null) {
      response.entity(entity);
    }
    if (location != null) {
      addHeader(response, "Location", location.toString());
    }
    if (filename != null) {
      addHeader(response, "Content-Disposition", "attachment; filename=\"" + filename + "\"");
    }
    if (headers != null && headers.getRequestHeader("Origin") != null) {
      // Only the first Origin value is echoed back.
      addHeader(response, "Access-Control-Allow-Origin", headers.getRequestHeader("Origin").get(0));
    }
    {
      // Joins the names of all incoming request headers with the values of
      // Access-Control-Request-Headers. A request with Accept, Origin and
      // "Access-Control-Request-Headers: x-foo" gives those three names plus "x-foo", joined with
      // ", ", with the names in the header map's key order.
      List<String> list = new LinkedList<String>();
      if (headers != null && headers.getRequestHeaders() != null && !headers.getRequestHeaders().isEmpty()) {
        list.addAll(headers.getRequestHeaders().keySet());
      }
      if (headers != null && headers.getRequestHeader("Access-Control-Request-Headers") != null) {
        list.addAll(headers.getRequestHeader("Access-Control-Request-Headers"));
      }
      if (!list.isEmpty()) {
        addHeader(response, "Access-Control-Allow-Headers", WebserviceToolkit.join(list, ", "));
      }
    }

    // Error responses take the first entry of MediaType.COMMON_TYPES that the client accepts, in
    // that list's order rather than the client's Accept order. When none matches, they fall back
    // to text/plain.
    if (info.isError()) {
      final String type = findAcceptableMediaType();
      if (type != null) {
        response.type(type);
      } else {
        response.type("text/plain");
      }
    }
    return getResponse(info, fault);
  }

  private Response getResponse(final ResponseInfo info, final WebserviceFault fault) {
    if (this.responseFilter != null) {
      Response filteredResponse = null;
      // The filter gets the ResponseInfo, whose builder already holds every header and entity
      // added above. Returning null from the filter keeps the default built response.
      if (info.isError()) {
        filteredResponse = this.responseFilter.error(info);
      } else {
        filteredResponse = this.responseFilter.success(info);
      }
      if (filteredResponse != null) {
        return filteredResponse;
      }
    }
    return info.getResponse().build();
  }

  private String findAcceptableMediaType() {
    if (headers.getAcceptableMediaTypes() != null) {
      for (String type : MediaType.COMMON_TYPES) {
        if (headers.getAcceptableMediaTypes().contains(javax.ws.rs.core.MediaType.valueOf(type))) {
          return type;
        }
      }
    }
    return null;
  }

  private void addHeader(final javax.ws.rs.core.Response.ResponseBuilder builder, final String name, final Object value) {
    // A null list hides nothing.
    if (hideHeaders == null || !hideHeaders.contains(name.toLowerCase())) {
      builder.header(name, value);
    }
  }

  @Override
  public void setHeader(String name, String value) {
    // Before any response method has run there is no builder, and the header is ignored without
    // error.
    if (this.response != null) {
      addHeader(response, name, value);
    }
  }

  @Override
  public void setCookie(String name, String value) {
    // The cookie has path "/", no domain or comment, the default max age and no secure flag.
    if (this.response != null) {
      //@formatter:off
      response.cookie(new NewCookie[] {new NewCookie(
          name, 
          value,
          "/", 
          null, 
          null, 
          NewCookie.DEFAULT_MAX_AGE,
          false)});
      //@formatter:on
    }

  }

}
