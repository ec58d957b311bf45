/*
 * Implements the REST API under /rest for synchronous and asynchronous conversion, progress
 * polling, and retrieval or deletion of finished documents. Several handlers share the same verb
 * and path and differ only in @Produces. The client's Accept header therefore decides whether a
 * result comes back as JSON/XML, a binary stream or Base64 text. Every handler except the OPTIONS
 * one checks the apiKey query parameter first, either directly or through the overload it
 * delegates to. Conversion work goes through the inherited conversion manager. The async flow is
 * POST /convert/async, then polling /progress/{id}, then fetching /document/{id}.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.streams.DocumentStream;
import com.dallator.pdfreactor.webservice.rest.streams.ConversionStream;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.rs.security.cors.LocalPreflight;

@Path(PDFreactorRest.BASE_PATH)
public class PDFreactorRest extends AbstractWebservice {
	
	/**
	 * Has no leading slash, unlike the sub-paths; JAX-RS treats both forms alike.
	 */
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
	
	@Context
    private HttpServletRequest request;
	@Context
    private HttpServletResponse response;
	@Context
	private HttpHeaders headers;
	@Context
	private UriInfo uriInfo;
	
	/**
	 * These overrides give the inherited AbstractWebservice code access to the injected servlet
	 * request and response.
	 */
	@Override
	protected HttpServletResponse getResponse() {
		return response;
	}
	
	@Override
	protected HttpServletRequest getRequest() {
		return request;
	}
	
	@POST
	@Consumes({ "text/json", "text/xml", "application/json", "application/xml", "application/zip" })
	@Produces({ "text/json", "text/xml", "application/json", "application/xml" })
	@Path(CONVERT_PATH)
	@Override
	public Response convert(WebserviceConfiguration configuration, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		// The key is checked before the body is validated, so a wrong key fails before any client
		// validation or conversion.
		checkApiKey(apiKey);
		
		validateClient(configuration);
		
		// Converts synchronously and records request info taken from the statistics manager for
		// this servlet request.
		WebserviceResult result = getConversionManager3().convert(configuration, WebserviceContext.getStatisticsManager2().getRequestInfo(getRequest()));
		
		return getConverterHelper().ok(result);
	}

	@POST
	@Consumes({ "text/json", "text/xml", "application/json", "application/xml", "application/zip" })
	@Produces({ "application/octet-stream", "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff" })
	@Path(CONVERT_PATH)
	@Override
	public Response convertAsBinary(WebserviceConfiguration configuration, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		validateClient(configuration);
		
		// Unlike convert, the response entity is a ConversionStream wrapping the manager,
		// configuration and request info, not a finished WebserviceResult.
		ConversionStream documentStream = new ConversionStream(getConversionManager3(), configuration, WebserviceContext.getStatisticsManager2().getRequestInfo(getRequest()));
		
		return getConverterHelper().ok(documentStream);
	}
	
	@POST
	@Consumes({ "text/json", "text/xml", "application/json", "application/xml", "application/zip" })
	@Produces({ "text/plain" })
	@Path(CONVERT_PATH)
	public Response convertAsBase64(WebserviceConfiguration configuration, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		validateClient(configuration);
		
		WebserviceResult result =  getConversionManager3().convert(configuration, WebserviceContext.getStatisticsManager2().getRequestInfo(getRequest()));
		// The whole document is held in memory and Base64-encoded as bytes before it is sent.
		byte[] encoded = WebserviceUtils.encodeBase64(result.getDocument());
		
		return getConverterHelper().ok(encoded);
	}
	
	@POST
	@Path(CONVERT_ASYNC_PATH)
	@Consumes({ "text/json", "text/xml", "application/json", "application/xml", "application/zip" })
	@Produces({ "text/json", "text/xml", "application/json", "application/xml", "text/plain", "text/html"})
	@Override
	public Response convertAsync(WebserviceConfiguration configuration, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// Async availability is checked even before client validation, so a server refusing async
		// conversions rejects the request early.
		getConversionManager3().checkAsyncConversion();
		
		validateClient(configuration);
		
		UUID conversionId = getConversionManager3().convertAsync(configuration, WebserviceContext.getStatisticsManager2().getRequestInfo(getRequest()));
		
		// Answers accepted with the progress URI built from PROGRESS_PATH and the new id, which
		// the client polls next; the id is also handed to the response factory.
		return getConverterHelper().accpeted(WebserviceUtils.buildUri(PROGRESS_PATH, conversionId.toString()), conversionId.toString());
	}
	
	@GET
	@Path(PROGRESS_PATH + "/{id}")
	@Produces({ "text/json", "text/xml", "application/xml", "application/json" })
	@Override
	public Response getProgress(@PathParam("id") String conversionId, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		WebserviceProgress progress = getConversionManager3().getProgress(conversionId);

		// A finished conversion answers created with the /document/{id} URI, and an unfinished one
		// answers OK with the progress. A null progress is passed on as a null Response.
		if (progress != null) {
			if (progress.isFinished()) {
				URI uri = WebserviceUtils.buildUri(DOCUMENT_PATH, conversionId);
				return getConverterHelper().created(progress, uri, conversionId);
			} else {
				return getConverterHelper().ok(progress, conversionId);
			}
		} else {
			return null;
		}
	}
	
	@GET
	@Path(PROGRESS_PATH + "/{id}")
	@Produces({ "text/plain", "text/html" })
	public Response getProgressAsPlainText(@PathParam("id") String conversionId, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// Like getProgress, but only a percentage is reported. A value of 100 counts as finished
		// and yields the document URI, while for example 42 yields OK with 42.
		Integer progress = getConversionManager3().getProgressPercentage(conversionId);

		if (progress != null) {
			if (progress == 100) {
				URI uri = WebserviceUtils.buildUri(DOCUMENT_PATH, conversionId);
				return getConverterHelper().created(progress, uri, conversionId);
			} else {
				return getConverterHelper().ok(progress, conversionId);
			}
		} else {
			return null;
		}
	}

	@GET	
	@Produces({ "text/json", "text/xml", "application/json", "application/xml" })
	@Path(DOCUMENT_PATH + "/{id}")
	@Override
	public Response getDocument(@PathParam("id") String fileName, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		WebserviceResult result = getConversionManager3().getDocument(fileName);
		
		return getConverterHelper().ok(result, fileName);
	}
	
	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}")	
	@Override
	public Response getDocumentAsBinary(@PathParam("id") String fileName, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// The conversion manager can reject an unknown id here, before any stream is built.
		getConversionManager3().checkDocument(fileName);

		DocumentStream documentStream = new DocumentStream(getConversionManager3(), fileName);

		return getConverterHelper().ok(documentStream, fileName);
	}

	/**
	 * The literal metadata segment makes /document/metadata/{id} match this method rather than the
	 * {id}/{page} template.
	 */
	@GET
	@Produces({ "text/json", "text/xml", "application/json", "application/xml" })
	@Path(DOCUMENT_PATH + METADATA_PATH + "/{id}")
	public Response getDocumentMetadata(@PathParam("id") String fileName, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		WebserviceResult result = getConversionManager3().getDocumentMetadata(fileName);
		
		return getConverterHelper().ok(result, fileName);
	}	

	/**
	 * The trailing file name only lets the URL end in a name. It is bound to version and not used,
	 * so the response equals that of /document/{id}.
	 */
	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}" + SHOW_PATH + "/{fileName}")	
	public Response getDocumentAsBinary(@PathParam("id") String fileName, @PathParam("fileName") String version, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		return getDocumentAsBinary(fileName, apiKey);
	}
	
	
	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}" + DOWNLOAD_PATH + "/{fileName}")	
	public Response getDocumentAsDownload(@PathParam("id") String fileName, @PathParam("fileName") String version, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		getConversionManager3().checkDocument(fileName);
		
		DocumentStream documentStream = new DocumentStream(getConversionManager3(), fileName);
		
		// The download name comes from the raw request path via getLastPathSegment, not from the
		// bound parameter; for .../document/abc/download/report.pdf it is report.pdf.
		return getConverterHelper().download(documentStream, getLastPathSegment(), fileName);
	}
	
	@GET
	@Produces("text/plain")
	@Path(DOCUMENT_PATH + "/{id}")
	public Response getDocumentAsBase64(@PathParam("id") String fileName, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// Loads the full document result and Base64-encodes its bytes in memory.
		WebserviceResult document = getConversionManager3().getDocument(fileName);
		byte[] encoded = WebserviceUtils.encodeBase64(document.getDocument());
		
		return getConverterHelper().ok(encoded, fileName);
	}

	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}" + "/{page}")
	@Override
	public Response getDocumentArrayAsBinary(@PathParam("id") String fileName, @PathParam("page") int pageNumber, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// The document is checked before the page, so a missing document is reported ahead of a
		// bad page number; both checks run before the stream is built.
		getConversionManager3().checkDocument(fileName);
		getConversionManager3().checkPage(pageNumber, fileName);

		DocumentStream documentStream = new DocumentStream(getConversionManager3(), fileName, pageNumber);
		
		return getConverterHelper().ok(documentStream, fileName);
	}
	
	/**
	 * Literal segments such as show and download win over {page} in JAX-RS matching, so
	 * /document/x/show/a.pdf goes to the show handler, not here.
	 */
	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}" + "/{page}" + "/{fileName}")
	public Response getDocumentArrayAsBinary(@PathParam("id") String fileName, @PathParam("page") int pageNumber, @PathParam("fileName") String version, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		// Delegates; the trailing file name is not used.
		return getDocumentArrayAsBinary(fileName, pageNumber, apiKey);
	}

	@GET
	@Produces({ "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", "application/octet-stream" })	
	@Path(DOCUMENT_PATH + "/{id}" + "/{page}" + DOWNLOAD_PATH + "/{fileName}")
	public Response getDocumentArrayAsDownload(@PathParam("id") String fileName, @PathParam("page") int pageNumber, @PathParam("fileName") String version, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		getConversionManager3().checkDocument(fileName);
		getConversionManager3().checkPage(pageNumber, fileName);

		DocumentStream documentStream = new DocumentStream(getConversionManager3(), fileName, pageNumber);

		// Same as getDocumentAsDownload, but only the requested page is streamed.
		return getConverterHelper().download(documentStream, getLastPathSegment(), fileName);
	}	
	
	@DELETE
	@Path(DOCUMENT_PATH + "/{id}")
	@Produces({ "text/json", "text/xml", "application/json", "application/xml", "text/plain", "text/html" })
	@Override
	public Response deleteDocument(@PathParam("id") String fileName, @QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// Answers with no content once the conversion manager has returned.
		getConversionManager3().deleteDocument(fileName);
		
		return getConverterHelper().noContent();
	}
	
	@GET
	@Path(VERSION_PATH)
	@Produces({ "text/json", "text/xml", "application/json", "application/xml" })
	@Override
	public Response getVersion(@QueryParam("apiKey") String apiKey) {
		checkApiKey(apiKey);
		
		// Returns the VERSION object itself for JSON or XML serialization, whereas
		// getVersionAsText sends its toString form.
		return getConverterHelper().ok(WebserviceUtils.VERSION);
	}	
	
	@GET
	@Path(VERSION_PATH)
	@Produces({ "text/plain", "text/html" })
	public Response getVersionAsText(String input, @QueryParam("apiKey") String apiKey) {
		checkApiKey(apiKey);
		
		return getConverterHelper().ok(WebserviceUtils.VERSION.toString());
	}
	
	@GET
	@Path(STATUS_PATH)
	@Produces({ "*/*" })
	@Override
	public Response getStatus(@QueryParam("apiKey") String apiKey) throws WebserviceFault {
		checkApiKey(apiKey);
		
		// OK is sent only if checkStatus returns normally; any fault it throws propagates instead.
		getConversionManager3().checkStatus();
		
		return getConverterHelper().ok("OK");
	}	
	
	/**
	 * Catches OPTIONS on every path below /rest. CXF's LocalPreflight marks this method as
	 * answering CORS preflight itself, and no API key is checked here.
	 */
	@OPTIONS
	@LocalPreflight
	@Path("/{path:.*}")
	public Response options() {
		return getConverterHelper().ok();
	}	
	
	@Override
	protected ResponseFactoryRest getConverterHelper() {
		return ResponseBuilders.getResponseFactory(headers);
	}
	
	/**
	 * Takes the text after the last slash of the servlet path info;
	 * /document/abc/download/report.pdf gives report.pdf. Null path info, or one without a slash,
	 * gives null, and a trailing slash gives an empty string.
	 */
	private String getLastPathSegment() {
		String pathInfo = getRequest().getPathInfo();
		String lastPath = null;
		if (pathInfo != null && pathInfo.contains("/")) {
			lastPath = pathInfo.substring(pathInfo.lastIndexOf("/")+1);
		}
		return lastPath;
	}
	
	/**
	 * Passes the X-RO-User-Agent header along with the configuration; JAX-RS returns null for this
	 * header when it is absent.
	 */
	private void validateClient(WebserviceConfiguration configuration) throws InvalidClientFault {
		getConversionManager3().validateClient(configuration, headers.getHeaderString("X-RO-User-Agent"));
	}
}
