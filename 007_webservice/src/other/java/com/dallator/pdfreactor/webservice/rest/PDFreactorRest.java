/*
 * REST front end of the conversion webservice under /rest, extending AbstractWebservice, from
 * which getConversionManager and checkApiKey are inherited. Each endpoint checks the apiKey query
 * parameter first, validates the client where a configuration is submitted, then delegates to the
 * conversion manager and wraps the result with a response factory built from the request headers.
 * Several methods share one path and differ only in @Produces, so the Accept header decides
 * whether the caller gets a JSON/XML result object, raw binary, Base64 text or a plain value.
 * Asynchronous conversions return an id that is polled at /progress/{id}; the finished result is
 * then fetched from /document/{id}.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.util.ConfigurationBuilder;
import com.dallator.pdfreactor.webservice.rest.util.DocumentOutput;
import com.dallator.pdfreactor.webservice.rest.util.StatisticsOutput;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.net.URI;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.apache.cxf.rs.security.cors.LocalPreflight;

@Path("/rest")
public class PDFreactorRest extends AbstractWebservice {
    public static final String BASE_PATH = "rest";

    private static final String CONVERT_PATH = "/convert";
    private static final String CONVERT_ASYNC_PATH = "/convert/async";
    private static final String PROGRESS_PATH = "/progress";
    private static final String DOCUMENT_PATH = "/document";
    private static final String VERSION_PATH = "/version";
    private static final String STATUS_PATH = "/status";
    private static final String DOWNLOAD_PATH = "/download";
    private static final String SHOW_PATH = "/show";
    private static final String METADATA_PATH = "/metadata";
    private static final String CLEANUP_PATH = "/cleanup";

    /**
     * Injected per request; getRequest and getResponse expose these to the superclass.
     */
    @Context
    private HttpServletRequest request;
    @Context
    private HttpServletResponse response;
    @Context
    private HttpHeaders headers;
    @Context
    private UriInfo uriInfo;

    @Override
    protected HttpServletResponse getResponse() {
        return response;
    }

    @Override
    protected HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Synchronous conversion returning the result object as JSON or XML. The API key is checked
     * before the client. The request statistics are created before the conversion starts and are
     * passed into it.
     */
    @Override
    @POST
    @Consumes({ "text/json",
            "text/xml",
            "application/json",
            "application/xml",
            "application/zip" })
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    @Path(CONVERT_PATH)
    public Response convert(final WebserviceConfiguration config, @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        validateClient(config);
        return getResponseFactory().ok(getConversionManager().convert(config, WebserviceRuntime.getStatisticsManager2().createRequestStatistics(getRequest())));
    }

    /**
     * Same path and input as convert, but selected when the caller accepts a binary type. The
     * manager is not called here: a StatisticsOutput holding the manager, configuration and
     * statistics is returned as the entity.
     */
    @Override
    @POST
    @Consumes({ "text/json",
            "text/xml",
            "application/json",
            "application/xml",
            "application/zip" })
    @Produces({ "application/octet-stream",
            "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff" })
    @Path(CONVERT_PATH)
    public Response convertAsBinary(final WebserviceConfiguration config, @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        validateClient(config);
        return getResponseFactory().ok(new StatisticsOutput(getConversionManager(), config, WebserviceRuntime.getStatisticsManager2().createRequestStatistics(getRequest())));
    }

    /**
     * Text variant of the same conversion, selected for text/plain: the finished document bytes
     * are Base64 encoded into the body.
     */
    @POST
    @Consumes({ "text/json",
            "text/xml",
            "application/json",
            "application/xml",
            "application/zip" })
    @Produces("text/plain")
    @Path(CONVERT_PATH)
    public Response convertAsBase64(final WebserviceConfiguration config, @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        validateClient(config);
        return getResponseFactory().ok(WebserviceToolkit.encodeBase64(getConversionManager().convert(config, WebserviceRuntime.getStatisticsManager2().createRequestStatistics(getRequest())).getDocument()));
    }

    /**
     * Starts a conversion without waiting for it. After the key check, checkAsyncAllowed runs
     * before the client is validated. The returned UUID is sent in the response and also turned
     * into a /progress/{uuid} URI for polling.
     */
    @Override
    @POST
    @Path(CONVERT_ASYNC_PATH)
    @Consumes({ "text/json",
            "text/xml",
            "application/json",
            "application/xml", "application/zip" })
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml",
            "text/plain",
            "text/html" })
    public Response convertAsync(final WebserviceConfiguration config,
                                 @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkAsyncAllowed();
        validateClient(config);
        final UUID uuid = getConversionManager().convertAsync(config, WebserviceRuntime.getStatisticsManager2().createRequestStatistics(getRequest()));
        return getResponseFactory().accpeted(WebserviceToolkit.createUri(PROGRESS_PATH, uuid.toString()), uuid.toString());
    }

    /**
     * Multipart form version of convertAsync: the configuration part is required, and the others
     * are optional. ConfigurationBuilder merges the separate parts into one
     * WebserviceConfiguration, which then goes through the same client check and asynchronous
     * start.
     */
    @POST
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    @Path(CONVERT_ASYNC_PATH)
    public Response convertAsync(@Multipart("configuration") String configuration,
                                 @Multipart(value = "document", required = false) String document,
                                 @Multipart(value = "licenseKey", required = false) String licenseKey,
                                 @Multipart(value = "userStyleSheet", required = false) String userStyleSheet,
                                 @Multipart(value = "userScript", required = false) String userScript,
                                 @Multipart(value = "mergeDocument", required = false) byte[] mergeDocument,
                                 @Multipart(value = "outputIntent", required = false) byte[] outputIntent,
                                 @QueryParam("apiKey") String apiKey) {
        checkApiKey(apiKey);
        getConversionManager().checkAsyncAllowed();
        // Each optional part is wrapped in a one-element array, so an absent part becomes an array
        // holding null rather than an empty array.
        WebserviceConfiguration configurationObject = new ConfigurationBuilder(configuration).document(document)
                                                                                             .licenseKey(licenseKey)
                                                                                             .userStyleSheets(new String[] { userStyleSheet })
                                                                                             .userScripts(new String[] { userScript })
                                                                                             .mergeDocuments(new byte[][] { mergeDocument})
                                                                                             .outputIntentData(outputIntent)
                                                                                             .getConfiguration();
        validateClient(configurationObject);
        UUID uuid = getConversionManager().convertAsync(configurationObject, WebserviceRuntime.getStatisticsManager2().createRequestStatistics(getRequest()));

        return getResponseFactory().accpeted(WebserviceToolkit.createUri(PROGRESS_PATH, uuid.toString()), uuid.toString());

    }

    /**
     * Once the progress reports finished, responds through created() with a /document/{id} URI;
     * while the conversion is still running, responds through ok(). Both calls also receive the
     * id.
     */
    @Override
    @GET
    @Path(PROGRESS_PATH + "/{id}")
    @Produces({ "text/json",
            "text/xml",
            "application/xml",
            "application/json" })
    public Response getProgress(@PathParam("id") final String id,
                                @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        WebserviceProgress progress = getConversionManager().getProgress(id);
        if (progress != null) {
            if (progress.isFinished()) {
                URI uri = WebserviceToolkit.createUri(DOCUMENT_PATH, id);

                return getResponseFactory().created(progress, uri, id);
            }
            else {
                return getResponseFactory().ok(progress, id);
            }
        }
        // When the manager has no progress for the id, null is returned, which the JAX-RS runtime
        // answers with 204 No Content.
        return null;
    }

    /**
     * Plain-text polling: the percentage takes the place of the progress object, and 100 counts as
     * finished. For example, 42 yields ok(42, id), while 100 yields created() with the document
     * URI.
     */
    @GET
    @Path(PROGRESS_PATH + "/{id}")
    @Produces({ "text/plain",
            "text/html" })
    public Response getProgressAsPlainText(@PathParam("id") final String id,
                                           @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        Integer progress = getConversionManager().getProgressPercentage(id);
        if (progress != null) {
            // progress is an Integer compared with an int literal, so it is unboxed and compared
            // by value, not by reference.
            if (progress == 100) {
                URI uri = WebserviceToolkit.createUri(DOCUMENT_PATH, id);

                return getResponseFactory().created(progress, uri, id);
            }
            else {
                return getResponseFactory().ok(progress, id);
            }
        }
        return null;
    }

    /**
     * Returns the full result object, whose document bytes also feed the Base64 variant,
     * serialized as JSON or XML.
     */
    @Override
    @GET
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    @Path(DOCUMENT_PATH + "/{id}")
    public Response getDocument(@PathParam("id") final String id,
                                @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        WebserviceResult result = getConversionManager().getResult(id);
        return getResponseFactory().ok(result, id);
    }

    /**
     * Raw binary of the whole document. checkDocument runs first, so its fault is raised before
     * any DocumentOutput is created for the id.
     */
    @Override
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}")
    public Response getDocumentAsBinary(@PathParam("id") String id,
                                        @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkDocument(id);
        return getResponseFactory().ok(new DocumentOutput(getConversionManager(), id), id);
    }

    /**
     * The fileName segment only gives the URL a file name, as in /document/abc/show/report.pdf,
     * and is otherwise ignored; handling is identical to the plain binary endpoint.
     */
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}" + SHOW_PATH + "/{fileName}")
    public Response getDocumentAsBinary(@PathParam("id") String id,
                                        @PathParam("fileName") String fileName,
                                        @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        return getDocumentAsBinary(id, apiKey);
    }

    /**
     * Like the show variant, but uses download() and passes the last path segment, which is the
     * fileName from the URL: "report.pdf" for /document/abc/download/report.pdf.
     */
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}" + DOWNLOAD_PATH + "/{fileName}")
    public Response getDocumentAsDownload(@PathParam("id") String id,
                                          @PathParam("fileName") String fileName,
                                          @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkDocument(id);
        return getResponseFactory().download(new DocumentOutput(getConversionManager(), id), getLastPathSegment(), id);
    }

    /**
     * The path puts METADATA_PATH before the id, giving /document/metadata/{id}. It returns
     * getResultMetadata instead of getResult.
     */
    @GET
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    @Path(DOCUMENT_PATH + METADATA_PATH + "/{id}")
    public Response getDocumentMetadata(@PathParam("id") final String id,
                                        @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        WebserviceResult result = getConversionManager().getResultMetadata(id);
        return getResponseFactory().ok(result, id);
    }

    /**
     * Base64 of result.getDocument(), selected when text/plain is accepted.
     */
    @GET
    @Produces("text/plain")
    @Path(DOCUMENT_PATH + "/{id}")
    public Response getDocumentAsBase64(@PathParam("id") final String id,
                                        @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        WebserviceResult result = getConversionManager().getResult(id);
        return getResponseFactory().ok(WebserviceToolkit.encodeBase64(result.getDocument()), id);
    }

    /**
     * Serves one page of a multi-part result. checkPage runs after checkDocument, so the page
     * index is checked only for a document that passed its own check. The page is then handed to
     * DocumentOutput.
     */
    @Override
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}/{page}")
    public Response getDocumentArrayAsBinary(@PathParam("id") String id,
                                             @PathParam("page") int page,
                                             @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkDocument(id);
        getConversionManager().checkPage(page, id);
        return getResponseFactory().ok(new DocumentOutput(getConversionManager(), id, page), id);
    }

    /**
     * The trailing fileName is ignored, and the call delegates to the three-argument overload.
     * Because page is an int, a non-numeric page segment fails parameter conversion, which JAX-RS
     * answers with 404.
     */
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}/{page}/{fileName}")
    public Response getDocumentArrayAsBinary(@PathParam("id") String id,
                                             @PathParam("page") int page,
                                             @PathParam("fileName") String fileName,
                                             @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        return getDocumentArrayAsBinary(id, page, apiKey);
    }

    /**
     * Per-page counterpart of getDocumentAsDownload, with the same check order. The file name
     * again comes from the last path segment.
     */
    @GET
    @Produces({ "application/pdf",
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/png",
            "image/tiff",
            "application/octet-stream"
    })
    @Path(DOCUMENT_PATH + "/{id}/{page}" + DOWNLOAD_PATH + "/{fileName}")
    public Response getDocumentArrayAsDownload(@PathParam("id") String id,
                                               @PathParam("page") int page,
                                               @PathParam("fileName") String fileName,
                                               @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkDocument(id);
        getConversionManager().checkPage(page, id);
        return getResponseFactory().download(new DocumentOutput(getConversionManager(), id, page), getLastPathSegment(), id);
    }

    /**
     * Deletes the stored result for the id and answers through noContent().
     */
    @Override
    @DELETE
    @Path(DOCUMENT_PATH + "/{id}")
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml",
            "text/plain",
            "text/html" })
    public Response deleteDocument(@PathParam("id") final String id,
                                   @QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().deleteDocument(id);
        return getResponseFactory().noContent();
    }

    @Override
    @GET
    @Path(VERSION_PATH)
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    public Response getVersion(@QueryParam("apiKey") final String apiKey) {
        checkApiKey(apiKey);
        return getResponseFactory().ok(WebserviceToolkit.VERSION);
    }

    /**
     * Text variant that sends VERSION.toString() instead of the version object.
     */
    @GET
    @Path(VERSION_PATH)
    @Produces({ "text/plain",
            "text/html" })
    public Response getVersionAsText(String sessionId,
                                     @QueryParam("apiKey") final String apiKey) {
        checkApiKey(apiKey);
        return getResponseFactory().ok(WebserviceToolkit.VERSION.toString());
    }

    /**
     * Health check: a fault from checkStatus propagates; otherwise the body is "OK" for whatever
     * type the caller accepts.
     */
    @Override
    @GET
    @Path(STATUS_PATH)
    @Produces(MediaType.WILDCARD)
    public Response getStatus(@QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().checkStatus();
        return getResponseFactory().ok("OK");
    }

    /**
     * Triggers cleanup in the conversion manager and answers "OK".
     */
    @Override
    @DELETE
    @Path(CLEANUP_PATH)
    @Produces(MediaType.WILDCARD)
    public Object cleanup(@QueryParam("apiKey") final String apiKey) throws WebserviceFault {
        checkApiKey(apiKey);
        getConversionManager().cleanup();
        return getResponseFactory().ok("OK");
    }

    @OPTIONS
    @Path("/{path:.*}")
    @LocalPreflight
    public Response options() {
        return getResponseFactory().ok();
    }

    /**
     * Builds a new factory on each call from this request's headers; every endpoint calls it after
     * its checks.
     */
    @Override
    protected ResponseFactoryRest getResponseFactory() {
        return ResponseCreator.create(headers);
    }

    /**
     * Returns the text after the last slash of the servlet path info, e.g.
     * "/document/abc/download/report.pdf" gives "report.pdf". It returns null when the path info
     * is null or contains no slash, and an empty string when the path ends with a slash.
     */
    private String getLastPathSegment() {
        String pathInfo = getRequest().getPathInfo();
        if (pathInfo != null && pathInfo.contains("/")) {
            return pathInfo.substring(pathInfo.lastIndexOf("/") + 1);
        }
        return null;
    }

    /**
     * Passes the configuration and the X-RO-User-Agent header to checkClient. A missing header
     * arrives as null.
     */
    private void validateClient(final WebserviceConfiguration config) throws InvalidClientFault {
        getConversionManager().checkClient(config, headers.getHeaderString("X-RO-User-Agent"));
    }
}
