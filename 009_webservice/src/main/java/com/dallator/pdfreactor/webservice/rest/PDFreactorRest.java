/*
 * Serves document conversion over REST under the /rest path. Each endpoint except the OPTIONS
 * handler checks the API key first, delegates the work to the conversion manager inherited from
 * AbstractWebservice, and builds its reply with a response factory made from the current request's
 * headers. Several methods share one path and differ only in @Consumes or @Produces, so JAX-RS
 * content negotiation on Content-Type and Accept decides whether a result comes back as a JSON/XML
 * object, raw bytes, base64 text or a download. Asynchronous use runs in order: POST
 * /convert/async returns an id and a progress URI, GET /progress/{id} gains a /document/{id} URI
 * once finished, then the document is fetched or deleted by that id.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionAbortedFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionFailureFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.NotAcceptableFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnauthorizedFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableInputFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceBundle;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.pdfreactor.webservice.rest.output.ConfigurationBuilder;
import com.dallator.pdfreactor.webservice.rest.output.StatisticsStreamOutput;
import com.dallator.pdfreactor.webservice.rest.output.BundleStreamOutput;
import com.dallator.pdfreactor.webservice.rest.output.PageStreamOutput;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.ServiceClass;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.ext.ResponseStatus;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.apache.cxf.jaxrs.model.wadl.Descriptions;
import org.apache.cxf.rs.security.cors.LocalPreflight;

/**
 * The class-level path is the prefix of every route below, so /convert is reached as /rest/convert
 * relative to the service root.
 */
@Path("/rest")
public class PDFreactorRest extends AbstractWebservice {

  public static final String BASE_PATH = "rest";

  private static final String convertPath = "/convert";

  /**
   * Evaluates to "/convert/async", which keeps the async route under the synchronous one.
   */
  private static final String asyncConvertPath = convertPath + "/async";

  /**
   * Prefix of the URI handed back by both async convert methods, for example "/progress" plus an
   * id.
   */
  private static final String progressPath = "/progress";

  /**
   * Prefix for every stored-document route and for the URI that progress returns once a conversion
   * has finished.
   */
  private static final String documentPath = "/document";

  private static final String versionPath = "/version";

  private static final String statusPath = "/status";

  /**
   * Used like showPath, but the matching methods build a download response that carries a file
   * name.
   */
  private static final String downloadPath = "/download";

  /**
   * Inserted after an id (and page), as in "/document/{id}/show/{fileName}", so the browser sees a
   * file name at the end of the URL.
   */
  private static final String showPath = "/show";

  /**
   * Appended after documentPath, giving "/document/metadata/{id}" rather than
   * "/document/{id}/metadata".
   */
  private static final String metadataPath = "/metadata";

  /**
   * Forms "/document/bundle", which is served by POST because the set of documents comes in the
   * request body.
   */
  private static final String bundlePath = "/bundle";

  private static final String schemaPath = "/schema";

  private static final String cleanupPath = "/cleanup";

  /**
   * Injected by the JAX-RS runtime and returned by getRequest, so AbstractWebservice and the
   * statistics code can read the servlet request.
   */
  @Context
  private HttpServletRequest request;

  /**
   * Injected by the runtime and exposed to the base class through getResponse.
   */
  @Context
  private HttpServletResponse response;

  /**
   * Supplies the Accept list for media type checks, the client header read by validateClient, and
   * the input to ResponseCreator.create.
   */
  @Context
  private HttpHeaders headers;

  /**
   * Injected by the runtime, but no method shown here reads it.
   */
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
   * Synchronous conversion whose reply is the whole result object, chosen when the client accepts
   * JSON or XML.
   */
  @Override
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/zip"})
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(convertPath)
  @Descriptions({
                  @Description(value = "Converts the specified configuration into PDF or image and returns the generated PDF or image.", target = "method"),
                  @Description(value = "The result object containing the converted document and metadata.", target = "response")
                })
  @ServiceClass(WebserviceResult.class)
  @ResponseStatus(Status.OK)
  public Object convert(@Description("The configuration object.") WebserviceConfiguration configuration,
                        @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws InvalidClientFault, InvalidConfigurationFault, NoConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault, ServiceUnavailableFault {
    // The key is checked before the configuration is validated, so a caller without a valid key is
    // refused before its configuration is examined.
    checkApiKey(apiKey);
    validateClient(configuration);
    // The statistics object is created from the servlet request and passed with the configuration,
    // so the conversion manager can record this REST call alongside the conversion.
    return getResponseFactory().ok(getConversionManager().convert(configuration, ServiceContext.getStatisticsManager().createRestStatistics(getRequest())));
  }

  /**
   * Same path and input as convert; JAX-RS picks this method when the Accept header asks for PDF,
   * an image type or octet-stream.
   */
  @Override
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/zip"})
  @Produces({MediaType.APPLICATION_OCTET_STREAM, "application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff"})
  @Path(convertPath)
  @Descriptions({
                  @Description(value = "Converts the specified configuration into PDF or image and returns the generated PDF or image.", target = "method"),
                  @Description(value = "The converted document as binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object convertAsBinary(@Description("The configuration object.") WebserviceConfiguration configuration,
                                @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws InvalidClientFault, InvalidConfigurationFault, NoConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    validateClient(configuration);
    // The output type comes from the configuration and is checked against Accept before any
    // conversion work is handed off, so a client that accepts only PDF gets a not-acceptable fault
    // for an image configuration.
    checkAcceptableMediaType(WebserviceToolkit.getMediaTypeString(configuration));
    // No convert call happens here: the stream output object gets the manager, the configuration
    // and the statistics, and it writes the response body itself.
    return getResponseFactory().ok(new StatisticsStreamOutput(getConversionManager(), configuration, ServiceContext.getStatisticsManager().createRestStatistics(getRequest())));
  }

  /**
   * Chosen when the client accepts text/plain. The conversion runs fully in memory and only the
   * document bytes of the result are returned.
   */
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/zip"})
  @Produces({MediaType.TEXT_PLAIN})
  @Path(convertPath)
  @Descriptions({
                  @Description(value = "Converts the specified configuration into PDF or image and returns the generated PDF or image.", target = "method"),
                  @Description(value = "The converted document as base64-encoded binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object convertAsBase64(@Description("The configuration object.") WebserviceConfiguration configuration,
                                @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws InvalidClientFault, InvalidConfigurationFault, NoConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    validateClient(configuration);
    // The manager's result object is unwrapped with getDocument and encoded as base64, so metadata
    // in the result is left out of this reply.
    return getResponseFactory().ok(WebserviceToolkit.encodeBase64(getConversionManager().convert(configuration, ServiceContext.getStatisticsManager().createRestStatistics(getRequest())).getDocument()));
  }

  /**
   * Starts a conversion without waiting for it; the reply is 202 Accepted, not the document.
   */
  @Override
  @POST
  @Path(asyncConvertPath)
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/zip"})
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  @Descriptions({
                  @Description(value = "Converts the specified configuration into PDF or image. This operation responds "
                                       + "immediately and does not wait for the conversion to finish. "
                                       + "This is especially useful for very large or complex documents "
                                       + "where the conversion will take some time.", target = "method"),
                  @Description(value = "A URL to determine the progress of the conversion is contained in the 'Location' response header.", target = "response")
                })
  @ServiceClass(void.class)
  @ResponseStatus(Status.ACCEPTED)
  public Object convertAsync(@Description("The configuration object.") WebserviceConfiguration configuration,
                             @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws AsyncUnavailableFault, InvalidClientFault, InvalidConfigurationFault, NoConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, UnauthorizedFault, ServiceUnavailableFault, AsyncUnavailableFault {
    checkApiKey(apiKey);
    // Async availability is checked right after the key, so a server without async support rejects
    // the request before validating the configuration.
    getConversionManager().checkAsyncAvailable();
    validateClient(configuration);
    // startConversion gives back the UUID that identifies this conversion in every later progress,
    // document and delete call.
    UUID uuid = getConversionManager().startConversion(configuration, ServiceContext.getStatisticsManager().createRestStatistics(getRequest()));
    // The URI is built from progressPath and the id, for example "/progress/" followed by the UUID
    // text, and the id string is passed to the factory next to it.
    return getResponseFactory().accpeted(WebserviceToolkit.createUri(progressPath, uuid.toString()), uuid.toString());
  }

  /**
   * Multipart form variant of convertAsync: the configuration arrives as one text part and the
   * input data as optional named parts.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(asyncConvertPath)
  @Descriptions({
                  @Description(value = "Converts the specified configuration into PDF or image. This operation responds "
                                       + "immediately and does not wait for the conversion to finish. "
                                       + "This is especially useful for very large or complex documents "
                                       + "where the conversion will take some time.", target = "method"),
                  @Description(value = "A URL to determine the progress of the conversion is contained in the 'Location' response header.", target = "response")
                })
  @ServiceClass(void.class)
  @ResponseStatus(Status.ACCEPTED)
  public Object convertAsync(@Description("The configuration object.") @Multipart("configuration") String configurationPart, 
                             @Multipart(value = "document", required = false) String document, 
                             @Multipart(value = "licenseKey", required = false) String licenseKey, 
                             @Multipart(value = "userStyleSheet", required = false) String userStyleSheet, 
                             @Multipart(value = "userScript", required = false) String userScript, 
                             @Multipart(value = "mergeDocument", required = false) byte[] mergeDocument, 
                             @Multipart(value = "outputIntent", required = false) byte[] outputIntent, 
                             @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws AsyncUnavailableFault, InvalidClientFault, InvalidConfigurationFault, NoConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, UnauthorizedFault, ServiceUnavailableFault, AsyncUnavailableFault {
    checkApiKey(apiKey);
    getConversionManager().checkAsyncAvailable();
    // Optional parts that are missing arrive as null, yet each one is still wrapped in a
    // one-element array, so with no userStyleSheet part withUserStyleSheets receives an array
    // holding one null.
    WebserviceConfiguration configuration = new ConfigurationBuilder(configurationPart)
            .withDocument(document)
            .withLicenseKey(licenseKey)
            .withUserStyleSheets(new String[]{userStyleSheet})
            .withUserScripts(new String[]{userScript})
            .withMergeDocuments(new byte[][]{mergeDocument})
            .withOutputIntentData(outputIntent)
            .build();
    // Validation follows the build step because it needs the merged configuration, not the raw
    // configuration part.
    validateClient(configuration);
    UUID uuid = getConversionManager().startConversion(configuration, ServiceContext.getStatisticsManager().createRestStatistics(getRequest()));
    return getResponseFactory().accpeted(WebserviceToolkit.createUri(progressPath, uuid.toString()), uuid.toString());
  }

  /**
   * JSON/XML progress polling; the status code tells the client whether it can fetch the document
   * yet.
   */
  @Override
  @GET
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  @Path(progressPath + "/{id}")
  @Descriptions({
                  @Description(value = "Retrieves progress information about the asynchronous conversion with the given ID.", target = "method"),
                  @Description(value = "The progress object containing information about the progress of the document conversion. "
                                       + "When the conversion is finished, a URL to download the conversion result is contained in "
                                       + "the 'Location' response header.", target = "response")
                })
  @ServiceClass(WebserviceProgress.class)
  @ResponseStatus({Status.OK, Status.CREATED})
  public Object getProgress(@Description("The document ID.") @PathParam("id") String id,
                            @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // A null return from the manager means this method returns null instead of building a
    // response.
    WebserviceProgress progress = getConversionManager().getProgressDetails(id);
    if (progress != null) {
      // A finished conversion gets a created response holding the URI "/document/{id}"; an
      // unfinished one gets a plain ok response with the same progress object.
      if (progress.isFinished() == true) {
        URI uri = WebserviceToolkit.createUri(documentPath, id);
        return getResponseFactory().created(progress, uri, id);
      }
      else {
        return getResponseFactory().ok(progress, id);
      }
    }
    else {
      return null;
    }
  }

  /**
   * Plain-text twin of getProgress. Here completion is read from the number alone, not from a
   * finished flag.
   */
  @GET
  @Path(progressPath + "/{id}")
  @Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  @Descriptions({
                  @Description(value = "Retrieves progress information about the asynchronous conversion with the given ID.", target = "method"),
                  @Description(value = "The conversion progress as a percentage. "
                                       + "When the conversion is finished, a URL to download the conversion result is contained in "
                                       + "the 'Location' response header.", target = "response")
                })
  @ServiceClass(Integer.class)
  @ResponseStatus({Status.OK, Status.CREATED})
  public Object getProgressAsPlainText(@Description("The document ID.") @PathParam("id") String id,
                                       @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    Integer progress = getConversionManager().getProgress(id);
    if (progress != null) {
      // Only exactly 100 counts as done: 42 gives an ok reply with 42, while 100 gives a created
      // reply carrying the "/document/{id}" URI.
      if (progress.intValue() == 100) {
        URI uri = WebserviceToolkit.createUri(documentPath, id);
        return getResponseFactory().created(progress, uri, id);
      }
      else {
        return getResponseFactory().ok(progress, id);
      }
    }
    else {
      return null;
    }
  }

  /**
   * Returns the stored result object as JSON or XML for an async conversion, fetched with
   * getResult.
   */
  @Override
  @GET
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(documentPath + "/{id}")
  @Descriptions({
                  @Description(value = "Retrieves the asynchronously converted document with the given ID.", target = "method"),
                  @Description(value = "The result object containing the converted document and metadata.", target = "response")
                })
  @ServiceClass(WebserviceResult.class)
  @ResponseStatus(Status.OK)
  public Object getDocument(@Description("The document ID.") @PathParam("id") String id,
                            @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    WebserviceResult result = getConversionManager().getResult(id);
    return getResponseFactory().ok(result, id);
  }

  /**
   * Binary download of an async result, chosen when Accept lists PDF, an image type or
   * octet-stream.
   */
  @Override
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}")
  @Descriptions({
                  @Description(value = "Retrieves the asynchronously converted document with the given ID.", target = "method"),
                  @Description(value = "The converted document as binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentAsBinary(@Description("The document ID.") @PathParam("id") String id,
                                    @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // requireDocument runs before getContentType, so an unknown ID gives the not-found fault and not a
    // media type error.
    getConversionManager().requireDocument(id);
    // The stored content type is checked against Accept here, so a PNG result requested with
    // Accept "application/pdf" is refused with a not-acceptable fault.
    checkAcceptableMediaType(getConversionManager().getContentType(id));
    // The page stream output is built without a page number, and withDocumentType then sets the
    // stored media type on the ok response.
    return withDocumentType(getResponseFactory().ok(new PageStreamOutput(getConversionManager(), id), id), id);
  }

  /**
   * Serves "/document/{id}/show/{fileName}" so a browser shows a URL ending in a file name.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}" + showPath + "/{fileName}")
  @Descriptions({
                  @Description(value = "Retrieves the asynchronously converted document with the given ID.", target = "method"),
                  @Description(value = "The converted document as binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentAsBinary(@Description("The document ID.") @PathParam("id") String id,
                                    @Description("The file name.") @PathParam("fileName") String fileName,
                                    @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    // Delegates to the two-argument variant, which runs the key, existence and media type checks.
    return getDocumentAsBinary(id, apiKey);
  }

  /**
   * Like getDocumentAsBinary, but the reply is built by the factory's download method together
   * with a file name.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}" + downloadPath + "/{fileName}")
  @Descriptions({
                  @Description(value = "Displays the asynchronously converted document in the browser. "
                                       + "When downloading the document, browsers will save it under the specified filename.", target = "method"),
                  @Description(value = "The converted document as binary data.", target = "response")
                })
  @ServiceClass(void.class)
  @ResponseStatus(Status.OK)
  public Object getDocumentAsDownload(@Description("The document ID.") @PathParam("id") String id,
                                      @Description("The file name.") @PathParam("fileName") String fileName,
                                      @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    getConversionManager().requireDocument(id);
    checkAcceptableMediaType(getConversionManager().getContentType(id));
    // The file name is the last path segment of the request: for
    // "/document/abc/download/report.pdf" getLastPathSegment yields "report.pdf".
    return withDocumentType(getResponseFactory().download(new PageStreamOutput(getConversionManager(), id), getLastPathSegment(), id), id);
  }

  /**
   * "/document/metadata/{id}" also fits the "/document/{id}/{page}" template, but JAX-RS prefers
   * the template with more literal characters, so this method gets such requests.
   */
  @GET
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Path(documentPath + metadataPath + "/{id}")
  @Descriptions({
                  @Description(value = "Retrieves the metadata of the asynchronously converted document with the given ID.", target = "method"),
                  @Description(value = "The metadata of the converted document.", target = "response")
                })
  @ServiceClass(ConversionMetadata.class)
  @ResponseStatus(Status.OK)
  public Object getDocumentMetadata(@Description("The document ID.") @PathParam("id") String id,
                                    @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // Uses peekResult where getDocument uses getResult, and returns the result object as JSON or
    // XML for the metadata view.
    WebserviceResult result = getConversionManager().peekResult(id);
    return getResponseFactory().ok(result, id);
  }

  /**
   * text/plain route for the same "/document/{id}" path; the reply is the result's document bytes
   * in base64.
   */
  @GET
  @Produces({MediaType.TEXT_PLAIN})
  @Path(documentPath + "/{id}")
  @Descriptions({
                  @Description(value = "Retrieves the asynchronously converted document with the given ID.", target = "method"),
                  @Description(value = "The converted document as base64-encoded binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentAsBase64(@Description("The document ID.") @PathParam("id") String id,
                                    @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    WebserviceResult result = getConversionManager().getResult(id);
    // Only the document bytes are encoded, so, as in convertAsBase64, metadata is not sent.
    return getResponseFactory().ok(WebserviceToolkit.encodeBase64(result.getDocument()), id);
  }

  /**
   * Fetches one page of a stored multi-page result, chosen by the integer page segment; a page
   * segment that is not an integer does not bind to the int parameter, and JAX-RS answers such
   * requests with 404.
   */
  @Override
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}/{page}")
  @Descriptions({
                  @Description(value = "Retrieves the specified page of the asynchronously converted multi-page image with the specified ID. "
                                       + "This operation only functions when converting into image types, not PDF. "
                                       + "Additionally, the configuration option \"multiPage\" has to be set "
                                       + "to \"true\", otherwise there are no multiple pages.", target = "method"),
                  @Description(value = "The converted document page.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentArrayAsBinary(@Description("The document ID.") @PathParam("id") String id,
                                         @Description("The page number.") @PathParam("page") int page,
                                         @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws BadRequestFault, DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    getConversionManager().requireDocument(id);
    // The page is checked after requireDocument, so an unknown id gives the not-found fault before
    // a page range error.
    getConversionManager().checkPageNumber(page, id);
    checkAcceptableMediaType(getConversionManager().getContentType(id));
    // Unlike the whole-document route, the page number is passed to PageStreamOutput so that only
    // that page is written.
    return withDocumentType(getResponseFactory().ok(new PageStreamOutput(getConversionManager(), id, page), id), id);
  }

  /**
   * Serves "/document/{id}/{page}/show/{fileName}" and passes id, page and key on to the
   * three-argument variant.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}" + "/{page}" + showPath + "/{fileName}")
  @Descriptions({
                  @Description(value = "Returns the pages if a multi-page image with the given ID. "
                                       + "Data is returned as binary.", target = "method"),
                  @Description(value = "The converted document pages as binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentArrayAsBinary(@Description("The document ID.") @PathParam("id") String id,
                                         @Description("The page number.") @PathParam("page") int page,
                                         @Description("The file name.") @PathParam("fileName") String fileName,
                                         @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    return getDocumentArrayAsBinary(id, page, apiKey);
  }

  /**
   * Download form of the single-page route; the file name comes from the request path, as in
   * getDocumentAsDownload.
   */
  @GET
  @Produces({"application/pdf", "image/bmp", "image/gif", "image/jpeg", "image/png", "image/tiff", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + "/{id}" + "/{page}" + downloadPath + "/{fileName}")
  @Descriptions({
                  @Description(value = "Returns the pages if a multi-page image with the given ID. Data is returned as binary.", target = "method"),
                  @Description(value = "The converted document pages as binary data.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentArrayAsDownload(@Description("The document ID.") @PathParam("id") String id,
                                           @Description("The page number.") @PathParam("page") int page,
                                           @Description("The file name.") @PathParam("fileName") String fileName,
                                           @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws BadRequestFault, DocumentNotFoundFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    getConversionManager().requireDocument(id);
    getConversionManager().checkPageNumber(page, id);
    checkAcceptableMediaType(getConversionManager().getContentType(id));
    // Same checks and stream as getDocumentArrayAsBinary, but the reply is built by the download
    // method with the last path segment as file name.
    return withDocumentType(getResponseFactory().download(new PageStreamOutput(getConversionManager(), id, page), getLastPathSegment(), id), id);
  }

  /**
   * POST is used because the ids to bundle arrive in a WebserviceBundle body; the reply is a ZIP
   * or octet-stream.
   */
  @POST
  @Consumes({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({"application/zip", MediaType.APPLICATION_OCTET_STREAM})
  @Path(documentPath + bundlePath)
  @Descriptions({
                  @Description(value = "Retrieves the asynchonously converted documents as a ZIP.", target = "method"),
                  @Description(value = "The converted documents.", target = "response")
                })
  @ServiceClass(byte[].class)
  @ResponseStatus(Status.OK)
  public Object getDocumentsAsBundle(@Description("The bundle object.") WebserviceBundle bundle,
                                     @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnprocessableInputFault, UnprocessableConfigurationFault, UnauthorizedFault, ConversionAbortedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // The bundle is handed to the stream output unchecked here; looking up its documents happens
    // inside BundleStreamOutput.
    return getResponseFactory().ok(new BundleStreamOutput(getConversionManager(), bundle));
  }

  /**
   * The description says this both deletes a stored result and stops a running conversion; the
   * manager's cancel does both for the given id.
   */
  @Override
  @DELETE
  @Path(documentPath + "/{id}")
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  @Descriptions({
                  @Description(value = "Deletes the asynchronously converted document with the given ID. "
                                       + "If the conversion is still running, it gets terminated.", target = "method"),
                  @Description(value = "The document ID.", target = "request")
                })
  @ServiceClass(void.class)
  @ResponseStatus(Status.NO_CONTENT)
  public Object deleteDocument(@Description("The document ID.") @PathParam("id") String id,
                               @Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws DocumentNotFoundFault, UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    getConversionManager().cancel(id);
    // A successful delete returns no body, matching the 204 status declared above.
    return getResponseFactory().noContent();
  }

  @Override
  @GET
  @Path(versionPath)
  @Produces({"text/json", MediaType.TEXT_XML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Descriptions({
                  @Description(value = "Returns the version of the PDFreactor Web Service that is currently running.", target = "method"),
                  @Description(value = "The version object.", target = "response")
                })
  @ServiceClass(WebserviceVersion.class)
  @ResponseStatus(Status.OK)
  public Object getVersion(@Description("The API key, if required.") @QueryParam("apiKey") String apiKey) throws UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // Returns the version object itself, serialized as JSON or XML by negotiation.
    return getResponseFactory().ok(WebserviceToolkit.VERSION);
  }

  /**
   * The unannotated first parameter is bound to the request body by JAX-RS rules and is not read;
   * the version is sent as its toString text.
   */
  @GET
  @Path(versionPath)
  @Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
  @Descriptions({
                  @Description(value = "Returns the version of the PDFreactor Web Service that is currently running.", target = "method"),
                  @Description(value = "The version as text.", target = "response")
                })
  @ServiceClass(String.class)
  @ResponseStatus(Status.OK)
  public Object getVersionAsText(String ignored, @QueryParam("apiKey") String apiKey) throws UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    return getResponseFactory().ok(WebserviceToolkit.VERSION.toString());
  }

  /**
   * Health check with a wildcard media type, so any Accept header matches it.
   */
  @Override
  @GET
  @Path(statusPath)
  @Produces(MediaType.WILDCARD)
  @Descriptions({
                  @Description(value = "Checks if the PDFreactor Web Service is available and functional.", target = "method"),
                  @Description(value = "The status.", target = "response")
                })
  @ServiceClass(String.class)
  @ResponseStatus(Status.OK)
  public Object getStatus(@Description("The API key.") @QueryParam("apiKey") String apiKey) throws UnauthorizedFault, ServiceUnavailableFault {
    checkApiKey(apiKey);
    // After the key check, the manager's availability check runs, so a reply of "OK" means both
    // passed.
    getConversionManager().checkAvailable();
    return getResponseFactory().ok("OK");
  }

  /**
   * DELETE on "/cleanup" starts the manager's cleanup run and answers "OK" once runCleanup
   * returns.
   */
  @Override
  @DELETE
  @Path(cleanupPath)
  @Produces(MediaType.WILDCARD)
  public Object cleanup(@QueryParam("apiKey") String apiKey) throws WebserviceFault {
    checkApiKey(apiKey);
    getConversionManager().runCleanup();
    return getResponseFactory().ok("OK");
  }

  @GET
  @Path(schemaPath)
  @Produces({MediaType.APPLICATION_JSON})
  @Descriptions({
                  @Description(value = "Retrieves the JSON schema for all data models consumed or produced by the PDFreactor Web Service.", target = "method"),
                  @Description(value = "The schema.", target = "response")
                })
  @ServiceClass(String.class)
  @ResponseStatus(Status.OK)
  public Object getSchemaJson(@Description("The API key.") @QueryParam("apiKey") String apiKey) throws UnauthorizedFault {
    // The key is checked before the schema is read, so a caller without a valid key never reaches
    // the schema read.
    checkApiKey(apiKey);
    try {
      return getResponseFactory().ok(WebserviceToolkit.getSchemaJson());
    }
    catch (IOException exception) {
      // A read failure is reported to the client as a missing resource named "schema.json", not as
      // an I/O error.
      throw FaultFactory.newResourceNotFoundFault("schema.json");
    }
  }

  /**
   * Matches any path under /rest through the ".*" regex; CXF's LocalPreflight marks the method so
   * that CORS preflight requests are answered here with an empty OK.
   */
  @OPTIONS
  @Path("/{path:.*}")
  @LocalPreflight
  public Response options() {
    return getResponseFactory().ok();
  }

  /**
   * A new factory is created on each call from the current headers, so every response is built
   * against the Accept list of the request in hand.
   */
  @Override
  protected ResponseFactoryRest getResponseFactory() {
    return ResponseCreator.create(headers);
  }

  /**
   * Gives the text after the last slash of the servlet path info, or null when there is no path
   * info or no slash.
   */
  private String getLastPathSegment() {
    String pathInfo = getRequest().getPathInfo();
    if ((pathInfo != null) && pathInfo.contains("/")) {
      // For "/document/abc/3/download/page3.png" this gives "page3.png"; a path ending in "/"
      // gives an empty string.
      return pathInfo.substring(pathInfo.lastIndexOf("/") + 1);
    }
    else {
      return null;
    }
  }

  private void validateClient(WebserviceConfiguration configuration) throws InvalidClientFault {
    // The client header value is passed as given, so it is null when the request lacks
    // X-RO-User-Agent; the manager decides whether that is allowed.
    getConversionManager().validateRequest(configuration, headers.getHeaderString("X-RO-User-Agent"));
  }

  /**
   * Throws a not-acceptable fault when none of the client's accepted types is compatible with the
   * given media type or with octet-stream.
   */
  private void checkAcceptableMediaType(String mediaType) throws NotAcceptableFault {
    // if no media type is given, don't check
    List acceptableMediaTypes = headers.getAcceptableMediaTypes();
    // An empty Accept list skips the check as well, so the request proceeds as if every type were
    // accepted.
    if (mediaType != null &&
        acceptableMediaTypes != null &&
        acceptableMediaTypes.size() > 0) {
      // a media type with invalid syntax is ignored and treated as OK
      MediaType expectedType = null;
      try {
        expectedType = MediaType.valueOf(mediaType);
      }
      catch (Exception ignored) {
        return;
      }
      
      boolean foundMatchingType = false;
      for (MediaType acceptableType : (List<MediaType>)acceptableMediaTypes) {
        if (acceptableType.isCompatible(expectedType) || acceptableType.isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
          foundMatchingType = true;
          break;
        }
      }
      
      if (foundMatchingType == false) {
        // The fault carries the rejected type and the client's accepted types as strings; for
        // "image/png" against Accept "application/pdf" the list is ["application/pdf"].
        throw FaultFactory.newNotAcceptableFault(mediaType, (List<String>)acceptableMediaTypes.stream().map((type) -> {return type.toString();}).collect(Collectors.toList()));
      }

    }
  }

  /**
   * A document is answered with the media type that its conversion stored (image/png for a PNG …) where the request
   * accepts that type; else the type is the one that the route's negotiation gives.
   */
  private Object withDocumentType(Response response, String id) {
    // The stored type is read again, not taken from the earlier check, so this method can also
    // wrap any response built for that id.
    String mediaType = getConversionManager().getContentType(id);
    // The stored type is kept only when some accepted type is compatible with it; for Accept
    // "application/octet-stream" and a stored "application/pdf" the response is returned
    // unchanged.
    if (mediaType == null || headers.getAcceptableMediaTypes().stream().noneMatch(type -> type.isCompatible(MediaType.valueOf(mediaType)))) {
      return response;
    }
    // fromResponse copies status, headers and entity from the built response, and type replaces
    // only its Content-Type, for example with "image/png".
    return Response.fromResponse(response).type(mediaType).build();
  }

}
