/*
 * Exposes the conversion service under /rest: synchronous conversion, asynchronous submission with
 * progress polling, fetching and deleting stored results, the version and the status. Several
 * handlers share a path and HTTP method and differ only in @Produces, so the client's Accept
 * header chooses between a JSON/XML data object, raw binary streamed through ConfigurationOutput
 * or DocumentOutput, and Base64 text. Each handler hands the work to the ConversionManager from
 * AbstractWebservice and wraps the result with a ResponseFactory builder bound to the injected
 * headers. The async flow runs from convert/async, which returns a progress URI, to progress,
 * which returns a document URI once the job is finished, and then to document fetch or delete.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.ConfigurationOutput;
import com.dallator.pdfreactor.webservice.rest.output.DocumentOutput;
import com.dallator.pdfreactor.webservice.rest.output.ResponseFactory;
import com.dallator.pdfreactor.webservice.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.rs.security.cors.LocalPreflight;

/**
 * REST implementation of the webservice.
 *
 */
@Path("/rest")
public class PDFreactorRest extends AbstractWebservice {

    /**
     * buildUri puts this directly after the base URI without adding a separator, while the
     * sub-path constants below carry their own leading slash.
     */
    public static final String BASE_PATH = "rest";

    private static final String CONVERT_PATH = "/convert";

    private static final String CONVERT_ASYNC_PATH = "/convert/async";

    private static final String PROGRESS_PATH = "/progress";

    private static final String DOCUMENT_PATH = "/document";

    private static final String VERSION_PATH = "/version";

    private static final String STATUS_PATH = "/status";


    /**
     * The runtime fills these injected fields. uriInfo feeds buildUri, and headers feed every
     * response builder.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private HttpServletRequest servletRequest;

    @Context
    private HttpServletResponse servletResponse;

    @Context
    private HttpHeaders headers;


    /**
     * Hands the injected servlet objects to AbstractWebservice.
     */
    @Override
    protected HttpServletResponse getResponse() {
        return servletResponse;
    }

    @Override
    protected HttpServletRequest getRequest() {
        return servletRequest;
    }


    @POST
    @Consumes({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path(CONVERT_PATH)
    @Override
    public Response convert(WebserviceData.WebserviceConfiguration conversionData) throws WebserviceFault {
        // The result object is serialized as JSON or XML, according to the negotiated media type.
        return responseBuilder().okWithBody(getConversionManager().convert(conversionData));
    }


    @Override
    @POST
    @Consumes({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({"application/octet-stream", "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff"})
    @Path(CONVERT_PATH)
    public Response convertAsBinary(WebserviceData.WebserviceConfiguration conversionData) throws WebserviceFault {
        // No conversion happens in this method; it runs when the runtime writes the streaming
        // body.
        return responseBuilder().okWithBody(new ConfigurationOutput(getConversionManager(), conversionData));
    }


    @POST
    @Consumes({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({"text/plain"})
    @Path(CONVERT_PATH)
    public Response convertAsBase64(WebserviceData.WebserviceConfiguration conversionData) throws WebserviceFault {
        // Converts fully in memory first, then Base64-encodes the document bytes into a text/plain
        // body.
        return responseBuilder().okWithBody(Utils.encodeBase64(getConversionManager().convert(conversionData).getDocument()));
    }


    @Override
    @Path(CONVERT_ASYNC_PATH)
    @POST
    @Consumes({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/plain", MediaType.TEXT_HTML})
    public Response convertAsync(WebserviceData.WebserviceConfiguration conversionData) throws WebserviceFault {
        // The availability check runs first, so no job is submitted when async mode is
        // unavailable. The returned UUID becomes the progress id in the Location of the 202
        // response.
        getConversionManager().checkAsyncAvailable();
        UUID uuid = getConversionManager().submit(conversionData);
        return responseBuilder().accepted(buildUri(PROGRESS_PATH, uuid.toString()));
    }


    @Override
    @GET
    @Path(PROGRESS_PATH + "/{id}")
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getProgress(@PathParam("id") String progressId) throws WebserviceFault {
        WebserviceProgress progress = getConversionManager().getProgress(progressId);
        if (progress != null) {
            if (progress.isFinished()) {
                // The document URI reuses the progress id, so the same id addresses both
                // resources.
                URI location = buildUri(DOCUMENT_PATH, progressId);
                return responseBuilder().okWithLocation(progress, location);
            } else {
                return responseBuilder().okWithBody(progress);
            }
        } else {
            return null;
        }
    }

    @GET
    @Path(PROGRESS_PATH + "/{id}")
    @Produces({"text/plain", MediaType.TEXT_HTML})
    public Response getProgressAsPlainText(@PathParam("id") String progressId) throws WebserviceFault {
        Integer progressValue = getConversionManager().getProgressPercent(progressId);
        if (progressValue != null) {
            // Only exactly 100 counts as finished here, while getProgress relies on isFinished.
            if (progressValue == 100) {
                URI location = buildUri(DOCUMENT_PATH, progressId);
                return responseBuilder().okWithLocation(progressValue, location);
            } else {
                return responseBuilder().okWithBody(progressValue);
            }
        } else {
            return null;
        }
    }


    @Override
    @GET
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path(DOCUMENT_PATH + "/{id}")
    public Response getDocument(@PathParam("id") String documentId) throws WebserviceFault {
        // Returns the stored result object, which is serialized as JSON or XML.
        WebserviceResult data = getConversionManager().getDocument(documentId);
        return responseBuilder().okWithBody(data);
    }


    @GET
    @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream"})
    @Path(DOCUMENT_PATH + "/{id}")
    @Override
    public Response getDocumentAsBinary(@PathParam("id") String documentId) throws WebserviceFault {
        // Runs before the streaming body is built, so a fault from this check becomes an error
        // response instead of an OK around an unfinished document.
        getConversionManager().requireFinished(documentId);
        return responseBuilder().okWithBody(new DocumentOutput(getConversionManager(), documentId));
    }

    @GET
    @Produces({"text/plain"})
    @Path(DOCUMENT_PATH + "/{id}")
    public Response getDocumentAsBase64(@PathParam("id") String documentId) throws WebserviceFault {
        WebserviceResult result = getConversionManager().getDocument(documentId);
        return responseBuilder().okWithBody(Utils.encodeBase64(result.getDocument()));
    }


    @GET
    @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream"})
    @Path(DOCUMENT_PATH + "/{id}/{page}")
    @Override
    public Response getDocumentArrayAsBinary(@PathParam("id") String documentId, @PathParam("page") int pageNumber) throws WebserviceFault {
        getConversionManager().requireFinished(documentId);
        // Both checks run before any response exists. DocumentOutput then treats a page above zero
        // as an array entry.
        getConversionManager().checkPageNumber(pageNumber, documentId);
        return responseBuilder().okWithBody(new DocumentOutput(getConversionManager(), documentId, pageNumber));
    }


    @Override
    @DELETE
    @Path(DOCUMENT_PATH + "/{id}")
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/plain", MediaType.TEXT_HTML})
    public Response deleteDocument(@PathParam("id") String documentId) throws WebserviceFault {
        getConversionManager().deleteDocument(documentId);
        // Answers with 204 and no body after the deletion.
        return responseBuilder().noContent();
    }


    @Override
    @GET
    @Path(VERSION_PATH)
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getVersion() {
        // Returns the version as an object for JSON/XML; the text variant below sends its toString
        // instead.
        return responseBuilder().okWithBody(Utils.version);
    }

    @GET
    @Path(VERSION_PATH)
    @Produces({"text/plain", MediaType.TEXT_HTML})
    public Response getVersionAsText(String string) {
        return responseBuilder().okWithBody(Utils.version.toString());
    }


    @Override
    @GET
    @Path(STATUS_PATH)
    @Produces({"text/json", "text/xml", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/plain", MediaType.TEXT_HTML})
    public Response getStatus() throws WebserviceFault {
        // Any availability fault becomes an error response; a 204 means the service is available.
        getConversionManager().checkAvailable();
        return responseBuilder().noContent();
    }


    @Path("/{path:.*}")
    @OPTIONS
    @LocalPreflight
    public Response options() {
        return responseBuilder().ok();
    }

    /**
     * Creates a new builder for each response, bound to this request's headers.
     */
    private ResponseFactory.ResponseBuilder responseBuilder() {
        return ResponseFactory.create(headers);
    }

    /**
     * Returns null for a malformed URI, and ResponseFactory then leaves out the Location header
     * because it skips a null location.
     */
    private URI buildUri(String path, String documentId) {
        try {
            return new URI(uriInfo.getBaseUri() + BASE_PATH + path + "/" + documentId);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
