/*
 * Exposes the REST endpoints under /rest: synchronous conversion, asynchronous conversion with
 * progress polling, fetching and deleting finished documents, and version and status checks. Each
 * endpoint hands the work to the conversion manager from the base class. Each reply is built
 * through a ResponseFactoryRest bound to the injected request headers. Several methods share a
 * path and differ only in their produced types, so the client's Accept header decides whether a
 * result comes back as JSON/XML, binary, Base64 text or plain text. The async flow runs in order:
 * POST convert/async answers 202 with a progress URI, polling progress answers 201 with a document
 * URI once finished, then that document can be fetched or deleted.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.DocumentBinary;
import com.dallator.pdfreactor.webservice.rest.output.ConversionOutputWriter;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.rs.security.cors.LocalPreflight;

@Path("/rest")
public class PDFreactorRest extends AbstractWebservice {

  public static final String BASE_PATH = "rest";

  /**
   * Relative sub-paths under /rest; PROGRESS_PATH and DOCUMENT_PATH are also joined with a task id
   * to build the URIs handed back to clients.
   */
  private static final String CONVERT_PATH = "/convert";
  private static final String CONVERT_ASYNC_PATH = "/convert/async";
  private static final String PROGRESS_PATH = "/progress";
  private static final String DOCUMENT_PATH = "/document";
  private static final String VERSION_PATH = "/version";
  private static final String STATUS_PATH = "/status";
  private static final String DOWNLOAD_PATH = "/download";
  private static final String SHOW_PATH = "/show";


  /**
   * Injected per request by the container and exposed to the base class through getRequest and
   * getResponse.
   */
  @Context
  private HttpServletRequest servletRequest;

  @Context
  private HttpServletResponse servletResponse;


  /**
   * Passed to every response factory, which reads Origin, the CORS request headers and Accept from
   * it.
   */
  @Context
  private HttpHeaders httpHeaders;

  @Context
  private UriInfo uriInfo;


  @Override
  protected HttpServletResponse getResponse() {
    return servletResponse;
  }

  @Override
  protected HttpServletRequest getRequest() {
    return servletRequest;
  }


  @Override
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(CONVERT_PATH)
  public Response convert(WebserviceData.WebserviceConfiguration configuration) throws WebserviceFault {
    // The conversion runs inside this request; statistics are recorded against the servlet
    // request.
    WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatistics().forRequest(getRequest()));
    return getServiceStatus().ok(result);
  }

  /**
   * Chosen over convert when the client accepts a binary type. The conversion is not called here;
   * the manager and configuration are handed to a ConversionOutputWriter, which becomes the
   * response entity.
   */
  @Override
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({MediaType.APPLICATION_OCTET_STREAM, "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff"})
  @Path(CONVERT_PATH)
  public Response convertAsBinary(WebserviceData.WebserviceConfiguration configuration) throws WebserviceFault {
    return getServiceStatus().ok(new ConversionOutputWriter(getConversionManager(), configuration, ServiceContext.getStatistics().forRequest(getRequest())));
  }

  /**
   * Chosen when the client accepts text/plain; the converted document bytes are returned
   * Base64-encoded.
   */
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({MediaType.TEXT_PLAIN})
  @Path(CONVERT_PATH)
  public Response convertAsBase64(WebserviceData.WebserviceConfiguration configuration) throws WebserviceFault {
    WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatistics().forRequest(getRequest()));
    return getServiceStatus().ok(WebserviceUtils.encodeBase64(result.getDocument()));
  }

  @Override
  @POST
  @Path(CONVERT_ASYNC_PATH)
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  public Response convertAsync(WebserviceData.WebserviceConfiguration configuration) throws WebserviceFault {

    // Availability is checked before startAsync, so a fault from the check ends the request before
    // any task exists.
    getConversionManager().checkAvailability();
    UUID taskId = getConversionManager().startAsync(configuration, ServiceContext.getStatistics().forRequest(getRequest()));
    // Answers 202 with the progress URI, PROGRESS_PATH joined with the new id, for the client to
    // poll. The id is also passed on to the response context.
    return getServiceStatus().accpeted(WebserviceUtils.joinUri(PROGRESS_PATH, taskId.toString()), taskId.toString());

  }


  @Override
  @GET
  @Path(PROGRESS_PATH + "/{id}")
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Response getProgress(@PathParam(value = "id") String taskId) throws WebserviceFault {

    WebserviceProgress responseProgress = getConversionManager().getProgress(taskId);
    if (responseProgress != null) {
      // A finished task answers 201 with the document URI, which tells the client where to fetch
      // the result; an unfinished one answers 200 with the progress object.
      if (responseProgress.isFinished()) {
        URI documentUri = WebserviceUtils.joinUri(DOCUMENT_PATH, taskId);
        return getServiceStatus().created(responseProgress, documentUri,  taskId);
      }
      else {
        return getServiceStatus().ok(responseProgress,  taskId);
      }
    }

    return null;
  }


  @GET
  @Path(PROGRESS_PATH + "/{id}")
  @Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  public Response getProgressAsPlainText(@PathParam(value = "id") String taskId) throws WebserviceFault {

    // The plain-text variant treats exactly 100 percent as finished. For example, 57 gives 200
    // with body 57, while 100 gives 201 plus the document URI.
    Integer progressValue = getConversionManager().getProgressPercent(taskId);
    if (progressValue != null) {
      if (progressValue.intValue() == 100) {
        URI documentUri = WebserviceUtils.joinUri(DOCUMENT_PATH, taskId);
        return getServiceStatus().created(progressValue, documentUri, taskId);
      }
      else {
        return getServiceStatus().ok(progressValue, taskId);
      }
    }

    return null;
  }



  @Override
  @GET
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(DOCUMENT_PATH + "/{id}")
  public Response getDocument(@PathParam(value = "id") String taskId) throws WebserviceFault {
    WebserviceResult result = getConversionManager().getResult(taskId);
    return getServiceStatus().ok(result, taskId);
  }

  /**
   * ensureDocument runs before the DocumentBinary entity is built, so a fault it raises replaces
   * the 200 response.
   */
  @Override
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}")
  public Response getDocumentAsBinary(@PathParam(value = "id") String taskId) throws WebserviceFault {
    getConversionManager().ensureDocument(taskId);
    return getServiceStatus().ok(new DocumentBinary(getConversionManager(), taskId), taskId);
  }

  /**
   * The fileName segment only lets the URL end in a file name; it is not used, and the request is
   * served as document/{id}.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}" + SHOW_PATH + "/{fileName}")
  public Response getDocumentAsBinary(@PathParam(value = "id") String taskId, @PathParam(value = "fileName") String fileName) throws WebserviceFault {
    return getDocumentAsBinary(taskId);
  }

  /**
   * Adds an attachment Content-Disposition. The name comes from the last path segment via
   * getFileName, so document/abc/download/out.pdf sends filename "out.pdf".
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}" + DOWNLOAD_PATH + "/{fileName}")
  public Response getDocumentAsDownload(@PathParam(value = "id") String taskId, @PathParam(value = "fileName") String fileName) throws WebserviceFault {
    getConversionManager().ensureDocument(taskId);
    return getServiceStatus().download(new DocumentBinary(getConversionManager(), taskId), getFileName(), taskId);
  }

  /**
   * The Base64 text form of the whole stored document.
   */
  @GET
  @Produces({MediaType.TEXT_PLAIN})
  @Path(DOCUMENT_PATH + "/{id}")
  public Response getDocumentAsBase64(@PathParam(value = "id") String taskId) throws WebserviceFault {
    WebserviceResult result = getConversionManager().getResult(taskId);
    return getServiceStatus().ok(WebserviceUtils.encodeBase64(result.getDocument()), taskId);
  }

  /**
   * Returns a single page of a multi-part result. The document check runs before the page check,
   * so an unknown task is reported before an out-of-range page.
   */
  @Override
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}" + "/{page}")
  public Response getDocumentArrayAsBinary(@PathParam(value = "id") String taskId, @PathParam(value = "page") int pageIndex) throws WebserviceFault {
    getConversionManager().ensureDocument(taskId);
    getConversionManager().ensurePage(pageIndex, taskId);
    return getServiceStatus().ok(new DocumentBinary(getConversionManager(), taskId, pageIndex), taskId);
  }

  /**
   * As with the show route, the trailing fileName only names the URL and the call is delegated
   * unchanged.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}" + "/{page}" + "/{fileName}")
  public Response getDocumentArrayAsBinary(@PathParam(value = "id") String taskId, @PathParam(value = "page") int pageIndex, @PathParam(value = "fileName") String fileName) throws WebserviceFault {
    return getDocumentArrayAsBinary(taskId, pageIndex);
  }

  /**
   * Same checks as the per-page binary route, plus an attachment name taken from the last path
   * segment.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(DOCUMENT_PATH + "/{id}" + "/{page}" + DOWNLOAD_PATH + "/{fileName}")
  public Response getDocumentArrayAsDownload(@PathParam(value = "id") String taskId, @PathParam(value = "page") int pageIndex, @PathParam(value = "fileName") String fileName) throws WebserviceFault {
    getConversionManager().ensureDocument(taskId);
    getConversionManager().ensurePage(pageIndex, taskId);
    return getServiceStatus().download(new DocumentBinary(getConversionManager(), taskId, pageIndex), getFileName(), taskId);
  }

  @Override
  @DELETE
  @Path(DOCUMENT_PATH + "/{id}")
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  public Response deleteDocument(@PathParam(value = "id") String taskId) throws WebserviceFault {
    // Once deletion succeeds the reply is 204 with no body.
    getConversionManager().deleteDocument(taskId);
    return getServiceStatus().noContent();
  }


  @Override
  @GET
  @Path(VERSION_PATH)
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getVersion() {
    // Version as a structured object for JSON/XML clients.
    return getServiceStatus().ok(WebserviceUtils.VERSION);
  }

  @GET
  @Path(VERSION_PATH)
  @Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  public Response getVersionAsText(String dummy) {
    // Plain-text and HTML clients get the version's toString form.
    return getServiceStatus().ok(WebserviceUtils.VERSION.toString());
  }


  @Override
  @GET
  @Path(STATUS_PATH)
  @Produces(MediaType.WILDCARD)
  public Response getStatus() throws WebserviceFault {
    // checkStatus runs first; "OK" is returned only if it raises no fault. The wildcard produce
    // type lets any Accept header reach this method.
    getConversionManager().checkStatus();
    return getServiceStatus().ok("OK");
  }


  /**
   * Answers OPTIONS for every path under /rest with a bare 200; the CORS headers come from the
   * response factory.
   */
  @OPTIONS
  @Path("/{path:.*}")
  @LocalPreflight
  public Response options() {
    return getServiceStatus().ok();
  }


  @Override
  protected ResponseFactoryRest getServiceStatus() {
    // Every response asks ResponseHeaders for a factory bound to this request's headers.
    return ResponseHeaders.restResponseFactory(httpHeaders);
  }


  /**
   * Takes the text after the last "/" of the servlet path info, so
   * "/document/abc/download/out.pdf" yields "out.pdf". It returns null when there is no path info
   * or it has no slash.
   */
  private String getFileName() {
    String path = getRequest().getPathInfo();
    if ((path != null) && path.contains("/"))
      return path.substring(path.lastIndexOf("/") + 1);
    else
      return null;
  }


}
