/*
 * Turns each outcome of a REST call into a JAX-RS Response. The public status methods (200, 201,
 * 202, 204, 400, 401, 403, 404, 422, 500, 501, 503) all pass through thin private helpers into
 * buildResponse. buildResponse asks the event factory for a ResponseInfo and stores its builder in
 * a field. ResponseBuilders.applyResponseInfo can then call back setHeader and setCookie on that
 * builder. After that the method adds the entity, Location, Content-Disposition, CORS headers and
 * an error media type, and finally gives the ResponseFilterProvider the chance to replace the
 * built Response.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.clients.ConverterHelper;
import com.dallator.pdfreactor.webservice.clients.MediaTypeConstants;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.BlockedHeadersParam;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.ResponseFilterProvider;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public final class ResponseFactoryRest implements ConverterHelper {
    private final HttpHeaders                  httpHeaders;
    /**
     * Read once per instance from the configuration; the unchecked cast assumes the parameter
     * holds strings. A null list blocks nothing. Entries must be lowercase to match, because
     * addHeader lowercases only the header name before comparing.
     */
    private final List<String>                 blockedHeaders = (List<String>) WebserviceContext.getConfiguration().getParam(BlockedHeadersParam.class).value();
    /**
     * Builder of the most recent buildResponse call; setHeader and setCookie do nothing while it
     * is still null.
     */
    private       Response.ResponseBuilder     responseBuilder;
    private final ResponseFilterProvider filterProvider;

    public ResponseFactoryRest(HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
        // May be null, in which case applyResponseFilters always builds the response itself.
        this.filterProvider = WebserviceContext.getProvider2(ResponseFilterProvider.class);
    }

    public Response ok() {
        return buildStatusResponse(Response.Status.OK);
    }

    public Response ok(Object entity) {
        return buildStatusEntityResponse(Response.Status.OK, entity);
    }

    public Response ok(Object entity, URI location) {
        return buildLocatedResponse(Response.Status.OK, entity, location, null, null);
    }

    /**
     * The String is passed as the statistics id for the response event, not as a Location.
     */
    public Response ok(Object entity, String documentId) {
        return buildLocatedResponse(Response.Status.OK, entity, null, null, documentId);
    }

    /**
     * Same as ok with a document id, plus a Content-Disposition attachment header named after
     * filename.
     */
    public Response download(Object entity, String filename, String documentId) {
        return buildLocatedResponse(Response.Status.OK, entity, null, filename, documentId);
    }

    public Response created(Object entity, URI location, String documentId) {
        return buildLocatedResponse(Response.Status.CREATED, entity, location, null, documentId);
    }

    public Response noContent() {
        return buildStatusResponse(Response.Status.NO_CONTENT);
    }

    public Response accpeted(URI location, String documentId) {
        return buildLocatedResponse(Response.Status.ACCEPTED, null, location, null, documentId);
    }

    public Response badRequest(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.BAD_REQUEST, data);
    }

    public Response notFound(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.NOT_FOUND, data);
    }

    /**
     * Reaches buildResponse through buildFaultResponse and buildFaultLocatedResponse, which only
     * add a null location.
     */
    public Response unprocessableEntity(WebserviceFault fault, Object data) {
        return buildFaultResponse(fault, 422, data); //new status-code, not supplied by javax.ws.rs.core.Response.Status
    }

    public Response serviceUnavailable(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.SERVICE_UNAVAILABLE, data);
    }

    public Response internalServerError(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.INTERNAL_SERVER_ERROR, data);
    }

    public Response unauthorized(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.UNAUTHORIZED, data);
    }

    public Response forbidden(WebserviceFault fault, Object data) {
        return buildFaultStatusResponse(fault, Response.Status.FORBIDDEN, data);
    }

    public Response notImplemented() {
        return buildResponse(null, Response.Status.NOT_IMPLEMENTED.getStatusCode(), null, null, null, null);
    }

    private Response buildStatusResponse(Response.Status status) {
        return buildResponse(null, status.getStatusCode(), null, null, null, null);
    }

    private Response buildFaultStatusResponse(WebserviceFault fault, Response.Status status, Object entity) {
        return buildResponse(fault, status.getStatusCode(), entity, null, null, null);
    }

    private Response buildStatusEntityResponse(Response.Status status, Object entity) {
        return buildResponse(null, status.getStatusCode(), entity, null, null, null);
    }

    private Response buildLocatedResponse(Response.Status status, Object entity, URI location, String fileName, String documentId) {
        return buildResponse(null, status.getStatusCode(), entity, location, fileName, documentId);
    }

    private Response buildFaultResponse(WebserviceFault fault, int status, Object entity) {
        return buildFaultLocatedResponse(fault, status, entity, null);
    }

    private Response buildFaultLocatedResponse(WebserviceFault fault, int status, Object entity, URI location) {
        return buildResponse(fault, status, entity, location, null, null);
    }

    private Response buildResponse(WebserviceFault fault, int statusCode, Object entity, URI location, String fileName, String statsId) {
        // statsId receives the documentId passed to ok, download, created or accpeted, so those
        // responses are tied to a conversion's statistics.
        final ResponseInfo responseInfo = WebserviceContext.getInstance().getEventFactory().createResponseInfo(statusCode, httpHeaders, fault, statsId);


        final Response.ResponseBuilder responseBuilder = responseInfo.getResponse();
        // Must be stored before applyResponseInfo below, otherwise its setHeader and setCookie
        // callbacks would find no builder, or an older one, and their headers would be lost.
        this.responseBuilder = responseBuilder;
        // These CORS headers are added to every response, success or fault, unless the blocked
        // list names them.
        addHeader(responseBuilder, "Access-Control-Allow-Methods", "GET, PUT, POST, DELETE");
        addHeader(responseBuilder, "Access-Control-Allow-Credentials", true);

        addHeader(responseBuilder, "Access-Control-Expose-Headers", "Location");

        ResponseBuilders.applyResponseInfo(this, responseInfo);
        if (entity != null) {
            responseBuilder.entity(entity);
        }
        if (location != null) {
            addHeader(responseBuilder, "Location", location.toString());
        }
        if (fileName != null) {
            addHeader(responseBuilder, "Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        // Echoes the first Origin value back, so only requests that carry an Origin header get
        // Access-Control-Allow-Origin.
        if (httpHeaders != null && httpHeaders.getRequestHeader("Origin") != null) {
            addHeader(responseBuilder, "Access-Control-Allow-Origin", httpHeaders.getRequestHeader("Origin").get(0));
        }
        // Collects every request header name, then the raw values of
        // Access-Control-Request-Headers, without removing duplicates. For example, with request
        // headers Origin and Access-Control-Request-Headers: X-Token, the result holds both names
        // (in the map's key order) followed by X-Token, joined with ", ".
        final List<String> allowHeader = new LinkedList<>();
        if (httpHeaders != null && httpHeaders.getRequestHeaders() != null && !httpHeaders.getRequestHeaders().isEmpty()) {
            allowHeader.addAll(httpHeaders.getRequestHeaders().keySet());
        }
        if (httpHeaders != null && httpHeaders.getRequestHeader("Access-Control-Request-Headers") != null) {
            allowHeader.addAll(httpHeaders.getRequestHeader("Access-Control-Request-Headers"));
        }
        if (!allowHeader.isEmpty()) {
            addHeader(responseBuilder, "Access-Control-Allow-Headers", WebserviceUtils.join(allowHeader, ", "));
        }

        if (responseInfo.isError()) {
            // error responses use a media type the client accepts, falling back to plain text
            final String type = resolveAcceptedMediaType();
            if (type != null) {
                responseBuilder.type(type);
            } else {
                responseBuilder.type(MediaType.TEXT_PLAIN);
            }
        }

        // Reached after all headers are added, so a filter sees the complete builder in
        // responseInfo.
        return applyResponseFilters(responseInfo, fault);
    }

    /**
     * The fault is already inside responseInfo. ResponseInfo.isError decides which filter hook
     * runs, and a hook returning null falls back to the builder held by responseInfo.
     */
    private Response applyResponseFilters(ResponseInfo responseInfo, WebserviceFault fault) {
        if (filterProvider != null) {
            Response response = null;
            if (responseInfo.isError()) {
                response = filterProvider.error(responseInfo);
            } else {
                response = filterProvider.success(responseInfo);
            }
            if (response != null) {
                return response;
            }
        }
        return responseInfo.getResponse().build();
    }

    private String resolveAcceptedMediaType() {
        if (httpHeaders.getAcceptableMediaTypes() != null) {
            for (String type : MediaTypeConstants.MEDIA_TYPES) {
                if (httpHeaders.getAcceptableMediaTypes().contains(MediaType.valueOf(type))) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Every header this class sets passes through here, including those coming from setHeader, so
     * the configured blocked list applies to all of them.
     */
    private void addHeader(Response.ResponseBuilder responseBuilder, String header, Object value) {
        if (blockedHeaders == null || !blockedHeaders.contains(header.toLowerCase())) {
            responseBuilder.header(header, value);
        }
    }

    /**
     * Callback from ResponseBuilders.applyResponseInfo; it goes through addHeader, so blocked
     * names are dropped.
     */
    @Override
    public void setHeader(String name, String value) {
        final Response.ResponseBuilder responseBuilder = this.responseBuilder;
        if (responseBuilder != null) {
            addHeader(responseBuilder, name, value);
        }
    }

    /**
     * Cookie with path "/", no domain or comment, max age -1 (the JAX-RS default) and not secure.
     * It bypasses the blocked-header list.
     */
    @Override
    public void setCookie(String name, String value) {
        final Response.ResponseBuilder responseBuilder = this.responseBuilder;
        if (responseBuilder != null) {
            responseBuilder.cookie(new NewCookie(name, value, "/", null, null, -1, false));
        }
    }

}
