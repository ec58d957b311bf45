/*
 * Every REST response is built through one path: each public status method of ResponseBuilder
 * passes a status code, an optional fault, a body and a Location to createResponse. createResponse
 * takes a base builder from the plugin registry's context factory and adds no-cache, the CORS
 * headers derived from the request headers, and a service-name header. For error contexts it also
 * adds an error-id header and a text content type. finishResponse then lets a registered
 * ResponseFilterPlugin replace the result, and otherwise builds from the context. Each builder is
 * bound to one request's HttpHeaders and looks up the filter plugin once, when it is created.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.ResponseFilterPlugin;
import com.dallator.pdfreactor.webservice.plugin.context.ResponseContext;
import com.dallator.pdfreactor.webservice.util.MimeTypes;
import com.dallator.pdfreactor.webservice.util.Utils;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Creates REST responses from the server side services.
 *
 */
public class ResponseFactory {

    /**
     * Sent on every response, so clients and caches must revalidate rather than reuse a stored
     * reply.
     */
    private static final CacheControl NO_CACHE = CacheControl.valueOf("no-cache");

    private static final String HEADER_PREFIX = "X-RO-";

    /**
     * Header name for the server information
     */
    private static final String SERVICE_HEADER = HEADER_PREFIX + "Service";

    /**
     * Header name for an error ID
     */
    private static final String ERROR_ID_HEADER = HEADER_PREFIX + "Error-ID";

    /**
     * Creates a new builder on each call. A null headers argument makes createResponse skip the
     * CORS headers that come from the request.
     */
    public static ResponseBuilder create(HttpHeaders headers) {
        return new ResponseBuilder(headers);
    }

    public static final class ResponseBuilder {
        private final HttpHeaders headers;
        private final ResponseFilterPlugin filterPlugin;

        protected ResponseBuilder(HttpHeaders headers) {
            this.headers = headers;
            // Looked up once per builder. The result is null when no such plugin is registered,
            // and finishResponse checks for that.
            this.filterPlugin = (ResponseFilterPlugin) PluginRegistry.getPlugin(ResponseFilterPlugin.class);
        }

        public Response ok() {
            return buildStatus(Response.Status.OK);
        }

        public Response okWithBody(Object body) {
            return buildBody(Response.Status.OK, body);
        }

        public Response okWithLocation(Object body, URI location) {
            return buildLocated(Response.Status.OK, body, location);
        }

        public Response noContent() {
            return buildStatus(Response.Status.NO_CONTENT);
        }

        public Response accepted(URI location) {
            return buildLocated(Response.Status.ACCEPTED, null, location);
        }

        public Response acceptedWithBody(Object body, URI location) {
            return buildLocated(Response.Status.ACCEPTED, body, location);
        }

        public Response badRequest(WebserviceFault exception, Object body) {
            return buildFault(exception, Response.Status.BAD_REQUEST, body);
        }

        public Response notFound(WebserviceFault exception, Object body) {
            return buildFault(exception, Response.Status.NOT_FOUND, body);
        }

        public Response unprocessable(WebserviceFault exception, Object body) {
            // Passed as a raw int code (422, Unprocessable Entity) because the sibling methods
            // take Response.Status values.
            return buildErrorCode(exception, 422, body);
        }

        public Response serviceUnavailable(WebserviceFault exception, Object body) {
            return buildFault(exception, Response.Status.SERVICE_UNAVAILABLE, body);
        }

        public Response internalError(WebserviceFault exception, Object body) {
            return buildFault(exception, Response.Status.INTERNAL_SERVER_ERROR, body);
        }

        private Response buildStatus(Response.Status status) {
            return createResponse(null, status.getStatusCode(), null, null);
        }

        private Response buildFault(WebserviceFault exception, Response.Status status, Object body) {
            return createResponse(exception, status.getStatusCode(), body, null);
        }

        private Response buildBody(Response.Status status, Object body) {
            return createResponse(null, status.getStatusCode(), body, null);
        }

        private Response buildLocated(Response.Status status, Object body, URI location) {
            return createResponse(null, status.getStatusCode(), body, location);
        }

        private Response buildErrorCode(WebserviceFault exception, int errorCode, Object body) {
            return buildError(exception, errorCode, body, null);
        }

        private Response buildError(WebserviceFault exception, int errorCode, Object body, URI location) {
            return createResponse(exception, errorCode, body, location);
        }

        private Response createResponse(WebserviceFault exception, int status, Object body, URI location) {
            // The context decides from the status whether this is an error; its isError result
            // drives the error header and content type below.
            ResponseContext context = PluginRegistry.getInstance().getContextFactory().createResponseContext(status, headers);
            // finishResponse builds through context.getResponse() again rather than through this
            // local variable.
            Response.ResponseBuilder builder = context.getResponse().
                    cacheControl(NO_CACHE).
                    header("Access-Control-Allow-Methods", "GET, PUT, POST, DELETE")
                    .header("Access-Control-Allow-Credentials", true)
                    .header("Access-Control-Expose-Headers", "Location")
                    .header(SERVICE_HEADER, AbstractWebservice.NAME_WITH_VERSION);
            if (body != null) {
                builder.entity(body);
            }
            if (location != null) {
                builder.location(location);
            }
            // The first Origin value is echoed back instead of a wildcard, which CORS requires
            // when Allow-Credentials is true.
            if (headers != null && headers.getRequestHeader("Origin") != null) {
                builder.header("Access-Control-Allow-Origin", headers.getRequestHeader("Origin").get(0));
            }
            // Allow-Headers lists every request header name plus the values of
            // Access-Control-Request-Headers. For example, a preflight carrying Origin and
            // "Access-Control-Request-Headers: content-type" yields Origin,
            // Access-Control-Request-Headers and content-type, joined with ", ".
            List<String> keys = new LinkedList<>();
            if (headers != null && headers.getRequestHeaders() != null && !headers.getRequestHeaders().isEmpty()) {
                keys.addAll(headers.getRequestHeaders().keySet());
            }
            if (headers != null && headers.getRequestHeader("Access-Control-Request-Headers") != null) {
                keys.addAll(headers.getRequestHeader("Access-Control-Request-Headers"));
            }
            if (!keys.isEmpty()) {
                builder.header("Access-Control-Allow-Headers", Utils.join(keys, ", "));
            }
            // The error id is the fault's id, or "serviceError" when the status counts as an error
            // but no fault was given, as with a plain status response.
            if (context.isError()) {
                if (exception != null) {
                    builder.header(ERROR_ID_HEADER, exception.getErrorId());
                } else {
                    builder.header(ERROR_ID_HEADER, "serviceError");
                }
                // The error content type is the first text MIME type the client accepts, or
                // text/plain when none of them matches.
                String contentType = acceptedMediaType();
                if (contentType != null) {
                    builder.type(contentType);
                } else {
                    builder.type(MediaType.TEXT_PLAIN);
                }
            }
            return finishResponse(context, exception);
        }

        /**
         * Runs the finishing method of the {@link ResponseFilterPlugin} if present.
         */
        private Response finishResponse(ResponseContext context, WebserviceFault error) {
            // A plugin may return null from error or success to keep the default response.
            if (filterPlugin != null) {
                Response response = null;
                if (context.isError()) {
                    response = filterPlugin.error(context, error);
                } else {
                    response = filterPlugin.success(context);
                }
                if (response != null) {
                    return response;
                }
            }
            return context.getResponse().build();
        }

        private String acceptedMediaType() {
            if (headers.getAcceptableMediaTypes() != null) {
                for (String mediaType : MimeTypes.TEXT_MIME_TYPES) {
                    if (headers.getAcceptableMediaTypes().contains(MediaType.valueOf(mediaType))) {
                        return mediaType;
                    }
                }
            }
            return null;
        }
    }
}
