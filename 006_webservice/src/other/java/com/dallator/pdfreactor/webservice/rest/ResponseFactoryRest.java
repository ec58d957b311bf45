/*
 * Builds JAX-RS responses for the REST resource. Each public method picks a status code and which
 * of entity, Location URI, attachment name and task id apply, then funnels into buildResponse.
 * That method gets a builder from a ResponseContext and adds CORS headers. It lets ResponseHeaders
 * apply configured headers and cookies back through setHeader and setCookie. Error responses also
 * get a content type. Every header passes setHeaderIfAllowed, and a ResponseFilterPlugin, if
 * present, may replace the final response.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.configuration.settings.DisableHeadersSetting;
import com.dallator.pdfreactor.webservice.support.HeaderCookieSetter;
import com.dallator.pdfreactor.webservice.support.MimeTypes;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.ResponseFilterPlugin;
import com.dallator.pdfreactor.webservice.plugin.context.ResponseContext;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

public final class ResponseFactoryRest implements HeaderCookieSetter {


  private final HttpHeaders httpHeaders;
  private final ResponseFilterPlugin filterPlugin;
  /**
   * Header names to suppress, taken from DisableHeadersSetting. The check lower-cases the header
   * first, so only lower-case entries here can match.
   */
  private final List<String> excludedHeaders;
  /**
   * Replaced on each buildResponse call. While it is still null, setHeader and setCookie do
   * nothing.
   */
  private ResponseBuilder responseBuilder;


  public ResponseFactoryRest(HttpHeaders httpHeaders) {
    this.excludedHeaders = (List<String>) ServiceContext.getConfiguration().getSetting(DisableHeadersSetting.class).getValue();
    this.httpHeaders = httpHeaders;
    // May be null; applyFilter checks before using it.
    filterPlugin = (ResponseFilterPlugin) ServiceContext.getPlugin(ResponseFilterPlugin.class);
  }


  public Response ok() {
    return buildStatusResponse(Status.OK);
  }

  public Response ok(Object entity) {
    return buildEntityResponse(Status.OK, entity);
  }

  public Response ok(Object entity, URI downloadUri) {
    return buildDownloadResponse(Status.OK, entity, downloadUri, null, null);
  }

  /**
   * Passing the task id lets the response context and plugins know which conversion the reply
   * concerns.
   */
  public Response ok(Object entity, String taskId) {
    return buildDownloadResponse(Status.OK, entity, null, null, taskId);
  }

  public Response download(Object entity, String fileName, String taskId) {
    return buildDownloadResponse(Status.OK, entity, null, fileName, taskId);
  }

  public Response created(Object entity, URI downloadUri, String taskId) {
    return buildDownloadResponse(Status.CREATED, entity, downloadUri, null, taskId);
  }

  public Response noContent() {
    return buildStatusResponse(Status.NO_CONTENT);
  }

  /**
   * A 202 carries no entity; the progress URI goes only into the Location header.
   */
  public Response accpeted(URI progressUri, String taskId) {
    return buildDownloadResponse(Status.ACCEPTED, null, progressUri, null, taskId);
  }

  public Response badRequest(WebserviceFault fault, Object entity) {
    return buildFaultResponse(fault, Status.BAD_REQUEST, entity);
  }

  public Response notFound(WebserviceFault fault, Object entity) {
    return buildFaultResponse(fault, Status.NOT_FOUND, entity);
  }

  public Response unprocessableEntity(WebserviceFault fault, Object entity) {
    // 422 is passed as a plain int because Response.Status has no constant for it.
    return buildErrorResponse(fault, 422, entity);
  }

  public Response serviceUnavailable(WebserviceFault fault, Object entity) {
    return buildFaultResponse(fault, Status.SERVICE_UNAVAILABLE, entity);
  }

  public Response internalServerError(WebserviceFault fault, Object entity) {
    return buildFaultResponse(fault, Status.INTERNAL_SERVER_ERROR, entity);
  }

  private Response buildStatusResponse(Status status) {
    return buildResponse(null, status.getStatusCode(), null, null, null, null);
  }

  private Response buildFaultResponse(WebserviceFault fault, Status status, Object entity) {
    return buildResponse(fault, status.getStatusCode(), entity, null, null, null);
  }

  private Response buildEntityResponse(Status status, Object entity) {
    return buildResponse(null, status.getStatusCode(), entity, null, null, null);
  }

  private Response buildDownloadResponse(Status status, Object entity, URI downloadUri, String fileName, String taskId) {
    return buildResponse(null, status.getStatusCode(), entity, downloadUri, fileName, taskId);
  }

  private Response buildErrorResponse(WebserviceFault fault, int statusCode, Object entity) {
    return buildLocatedResponse(fault, statusCode, entity, null);
  }

  private Response buildLocatedResponse(WebserviceFault fault, int statusCode, Object entity, URI downloadUri) {
    return buildResponse(fault, statusCode, entity, downloadUri, null, null);
  }


  private Response buildResponse(WebserviceFault fault, int statusCode, Object entity, URI downloadUri, String fileName, String taskId) {

    ResponseContext responseContext = ServiceContext.getInstance().getContextFactory().createResponseContext(statusCode, httpHeaders, fault, taskId);

    // Stored in the field before applyResponseHeaders, because that call writes through setHeader
    // and setCookie, which use this field.
    responseBuilder = responseContext.getResponse();

    // These CORS headers go on every response, including errors and preflight answers.
    setHeaderIfAllowed(responseBuilder, "Access-Control-Allow-Methods", "GET, PUT, POST, DELETE");
    setHeaderIfAllowed(responseBuilder, "Access-Control-Allow-Credentials", Boolean.TRUE);
    setHeaderIfAllowed(responseBuilder, "Access-Control-Expose-Headers", "Location");

    ResponseHeaders.applyResponseHeaders(this, responseContext);

    if (entity != null) responseBuilder.entity(entity);

    if (downloadUri != null) setHeaderIfAllowed(responseBuilder, "Location", downloadUri.toString());
    // Quotes the name, so out.pdf becomes: attachment; filename="out.pdf".
    if (fileName != null) setHeaderIfAllowed(responseBuilder, "Content-Disposition", "attachment; filename=\"" + fileName + "\"");

    // Only the first Origin value is echoed back. A specific origin is required because
    // credentials are allowed, and browsers reject a wildcard origin with credentials.
    if (httpHeaders != null &&  httpHeaders.getRequestHeader("Origin") != null) {
      setHeaderIfAllowed(responseBuilder,  "Access-Control-Allow-Origin",  httpHeaders.getRequestHeader("Origin").get(0));
    }

    // Allows every request header name plus each value of Access-Control-Request-Headers, joined
    // with ", "; duplicates are kept.
    List<String> allowedHeaders = new LinkedList<String>();

    if (httpHeaders != null && httpHeaders.getRequestHeaders() != null && !httpHeaders.getRequestHeaders().isEmpty()) {
      allowedHeaders.addAll(httpHeaders.getRequestHeaders().keySet());
    }

    if (httpHeaders != null && httpHeaders.getRequestHeader("Access-Control-Request-Headers") != null) {
      allowedHeaders.addAll(httpHeaders.getRequestHeader("Access-Control-Request-Headers"));
    }

    if (!allowedHeaders.isEmpty()) {
      setHeaderIfAllowed(responseBuilder, "Access-Control-Allow-Headers", WebserviceUtils.join(allowedHeaders, ", "));
    }

    // Errors take the first MimeTypes.types entry found in Accept, and fall back to text/plain.
    if (responseContext.isError()) {
      String contentType = acceptedContentType();
      if (contentType != null)
        responseBuilder.type(contentType);
      else responseBuilder.type("text/plain");
    }

    return applyFilter(responseContext, fault);

  }

  /**
   * A non-null plugin result wins. With no plugin, or a null result, the builder from the context
   * is built as is.
   */
  private Response applyFilter(ResponseContext responseContext, WebserviceFault fault) {

    if (filterPlugin != null) {
      Response response = null;
      if (responseContext.isError()) {
        response = filterPlugin.error(responseContext, fault);
      }
      else {
        response = filterPlugin.success(responseContext);
      }
      if (response != null) return response;
    }

    return responseContext.getResponse().build();

  }


  private String acceptedContentType() {
    if (httpHeaders.getAcceptableMediaTypes() != null) {
      for (String mime : MimeTypes.types) {
        if (httpHeaders.getAcceptableMediaTypes().contains(MediaType.valueOf(mime))) return mime;
      }
    }
    return null;
  }

  private void setHeaderIfAllowed(ResponseBuilder responseBuilder, String header, Object value) {
    if (excludedHeaders == null || !excludedHeaders.contains(header.toLowerCase())) {
      responseBuilder.header(header, value);
    }
  }



  /**
   * Callback from ResponseHeaders; it still honours the disabled-header list.
   */
  @Override
  public void setHeader(String header, String value) {
    if (responseBuilder != null)
      setHeaderIfAllowed(responseBuilder, header, value);
  }

  @Override
  public void setCookie(String key, String value) {
    // A session cookie (max age -1) scoped to "/", with no domain or comment and not marked
    // secure.
    if (responseBuilder != null)
      responseBuilder.cookie(new NewCookie(key, value, "/", null, null, -1, false));
  }


}
