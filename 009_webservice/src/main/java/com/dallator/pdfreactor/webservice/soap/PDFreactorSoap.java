/*
 * Exposes the conversion service as a SOAP endpoint, with operations for synchronous and
 * asynchronous conversion, progress and result retrieval, deletion, version, status and cleanup.
 * Every operation checks the API key first. Where a configuration or document ID is involved, the
 * conversion manager then checks it before the action runs. Each result is returned through a
 * response factory so that response headers are applied. The servlet request, response and message
 * context come from the container-injected WebServiceContext and are read anew on each call.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionAbortedFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionFailureFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnauthorizedFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;

import org.apache.cxf.annotations.WSDLDocumentation;

/**
 * The service and port names set here are the names JAX-WS publishes for this endpoint.
 */
@WebService(
    serviceName = "PDFreactor",
    portName = "PDFreactorPort",
    name = "PDFreactorWebservice"
)
public class PDFreactorSoap extends AbstractWebservice {
    
    /**
     * Target namespace shared by every parameter and result element below; it is package-private
     * so other classes in this package can use it.
     */
    static final String NAMESPACE = "http://webservice.pdfreactor.dallator.com/";
    private static final String DOCUMENT_ID = "documentId";
    private static final String PAGE = "page";

    /**
     * Injected by the container; its message context gives access to the servlet request and
     * response of the current call.
     */
    @Resource
    private WebServiceContext context;

    /**
     * The API key is checked before async availability and the configuration, so an unauthorized
     * caller gets UnauthorizedFault whatever else is wrong. The conversion is only started, with
     * SOAP statistics built from the servlet request, and its ID is returned at once.
     */
    @Override
    @WebMethod
    @WebResult(name = DOCUMENT_ID, targetNamespace = NAMESPACE)
    @WSDLDocumentation("Converts the specified configuration into PDF or image. This operation responds immediately and does not wait for the conversion to finish. This is especially useful for very large or complex documents where the conversion will take some time.")
    public String convertAsync(
          @WebParam(name = "configuration", targetNamespace = NAMESPACE) WebserviceConfiguration configuration,
          @WebParam(name = "apiKey", targetNamespace = NAMESPACE) String apiKey)
            throws AsyncUnavailableFault, NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, ConversionFailureFault, UnauthorizedFault
    {
        // Check authorization
        checkApiKey(apiKey);
        // Check prerequisites
        getConversionManager().checkAsyncAvailable();
        // Check if there was a valid configuration passed
        validateConfiguration(configuration);
        // Start conversion
        UUID id = getConversionManager().startConversion(configuration, ServiceContext.getStatisticsManager().createSoapStatistics(getRequest()));
        // The ID is passed both as the returned entity and as the document ID for the response
        // headers; the cast is needed because ok returns Object.
        return (String) getResponseFactory().ok(id.toString(), id.toString());
    }

    /**
     * Converts synchronously: the call returns only once the conversion manager hands back the
     * full result, recorded with SOAP statistics.
     */
    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = NAMESPACE)
    @WSDLDocumentation("Converts the specified configuration into PDF or image and returns the generated PDF or image.")
    public WebserviceResult convert(
        @WebParam(
            name = "configuration",
            targetNamespace = NAMESPACE
        ) WebserviceConfiguration configuration,
        @WebParam(
            name = "apiKey",
            targetNamespace = NAMESPACE
        ) String apiKey)
        throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault
    {
        // Check authorization
        checkApiKey(apiKey);

        // Check if there was a valid configuration passed
        validateConfiguration(configuration);
        
        // Start conversion
        WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatisticsManager().createSoapStatistics(getRequest()));
        return (WebserviceResult) getResponseFactory().ok(result);
    }
    
    /**
     * Same steps as convert, but only the document bytes of the result are returned instead of the
     * whole result object.
     */
    @Override
    @WebMethod
    @WSDLDocumentation("Converts the specified configuration into PDF or image and returns the generated PDF or image.")
    public byte[] convertAsBinary(
                                  @WebParam(
                                        name = "configuration",
                                        targetNamespace = NAMESPACE
                                ) 
                                    WebserviceConfiguration configuration,
                                  @WebParam(
                                        name = "apiKey",
                                        targetNamespace = NAMESPACE
                                )
                                    String apiKey)
        throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault
    {
        // Check authorization
        checkApiKey(apiKey);

        // Check if there was a valid configuration passed
        validateConfiguration(configuration);
        
        // Start conversion
        WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatisticsManager().createSoapStatistics(getRequest()));
        return (byte[]) getResponseFactory().ok(result.getDocument());
    }
    
    @Override
    @WebMethod
    @WebResult(name = "progress", targetNamespace = NAMESPACE)
    @WSDLDocumentation("Retrieves progress information about the asynchronous conversion with the given ID.")
    public WebserviceProgress getProgress(
        @WebParam(
            name = DOCUMENT_ID,
            targetNamespace = NAMESPACE
        ) String documentId,
        @WebParam(
            name = "apiKey",
            targetNamespace = NAMESPACE
        ) String apiKey)
        throws DocumentNotFoundFault, UnauthorizedFault
    {
        // requireDocument runs before the progress lookup, so an unknown ID is rejected there and
        // never reaches getProgressDetails.
        checkApiKey(apiKey);
        // Check if there was a valid request
        getConversionManager().requireDocument(documentId);
        
        WebserviceProgress result = getConversionManager().getProgressDetails(documentId);
        // Passing the ID lets it reach createResponseInfo in the response factory, so the headers
        // relate to this document.
        return (WebserviceProgress) getResponseFactory().ok(result, documentId);
    }

    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = NAMESPACE)
    @WSDLDocumentation("Retrieves the asynchronously converted document with the given ID.")
    public WebserviceResult getDocument(
        @WebParam(
            name = DOCUMENT_ID,
            targetNamespace = NAMESPACE
        ) String documentId,
        @WebParam(
            name = "apiKey",
            targetNamespace = NAMESPACE
        ) String apiKey)
        throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault, UnauthorizedFault
    {
        // Same order as getProgress: key, then existence of the document, then the result.
        checkApiKey(apiKey);
        // Check if there was a valid request
        getConversionManager().requireDocument(documentId);
        
        WebserviceResult result = getConversionManager().getResult(documentId);
        return (WebserviceResult) getResponseFactory().ok(result, documentId);
    }
    
    @Override
    @WebMethod
    @WSDLDocumentation("Retrieves the asynchronously converted document with the given ID.")
    public byte[] getDocumentAsBinary(
        @WebParam(
            name = DOCUMENT_ID,
            targetNamespace = NAMESPACE
        ) String documentId,
        @WebParam(
            name = "apiKey",
            targetNamespace = NAMESPACE
        ) String apiKey)
        throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault, UnauthorizedFault
    {
        checkApiKey(apiKey);
        // Check if there was a valid request
        getConversionManager().requireDocument(documentId);
        
        WebserviceResult result = getConversionManager().getResult(documentId);
        // Only the document bytes are returned, with the ID still passed for the response headers.
        return (byte[]) getResponseFactory().ok(result.getDocument(), documentId);
    }    

    @Override
    @WebMethod
    @WSDLDocumentation("Returns the pages if a multi-page image with the given ID. Data is returned as binary.")
    public byte[] getDocumentArrayAsBinary(
                                           @WebParam(
                                               name = DOCUMENT_ID,
                                               targetNamespace = NAMESPACE
                                           ) 
                                           String documentId,
                                           @WebParam(
                                               name = PAGE,
                                               targetNamespace = NAMESPACE
                                           ) 
                                           int page,
                                           @WebParam(
                                               name = "apiKey",
                                               targetNamespace = NAMESPACE
                                           ) 
                                           String apiKey)
        throws BadRequestFault, DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault, UnauthorizedFault
    {
        checkApiKey(apiKey);
        // Check prerequisites
        getConversionManager().requireActive(documentId);
        // Unlike the other retrieval operations, this one requires the document to be active and
        // checks the page against it before anything is written.
        getConversionManager().checkPageNumber(page, documentId);

        // No output stream is given, so the value returned by writePage is what gets sent, cast to
        // a byte array.
        return (byte[]) getResponseFactory().ok(getConversionManager().writePage(documentId, page, null), documentId);
    }    

    @Override
    @WebMethod
    @WSDLDocumentation("Deletes the asynchronously converted document with the given ID. If the conversion is still running, it gets terminated.")
    public Object deleteDocument(
        @WebParam(
            name = DOCUMENT_ID,
            targetNamespace = NAMESPACE
        ) String documentId,
        @WebParam(
            name = "apiKey",
            targetNamespace = NAMESPACE
        ) String apiKey)
            throws DocumentNotFoundFault, UnauthorizedFault
    {
        // There is no requireDocument call first, unlike the retrieval operations; cancel is the
        // only conversion manager call.
        checkApiKey(apiKey);
        // Abort and remove document
        getConversionManager().cancel(documentId);
        // noContent yields null, so the SOAP reply has no payload but still gets the response
        // headers.
        return getResponseFactory().noContent();
    }

    @Override
    @WebMethod
    @WebResult(name = "version", targetNamespace = NAMESPACE)
    @WSDLDocumentation("Returns the version of the PDFreactor Web Service that is currently running.")
    public WebserviceVersion getVersion(
            @WebParam(
                    name = "apiKey",
                    targetNamespace = NAMESPACE
            ) String apiKey)
        throws UnauthorizedFault
    {
        checkApiKey(apiKey);
        // The version object is the static VERSION constant of the toolkit; no conversion manager
        // is involved.
        return (WebserviceVersion) getResponseFactory().ok(WebserviceToolkit.VERSION);
    }

    @Override
    @WebMethod
    @WSDLDocumentation("Checks if the PDFreactor Web Service is available and functional.")
    public Object getStatus(
            @WebParam(
                    name = "apiKey",
                    targetNamespace = NAMESPACE
            ) String apiKey)
        throws ServiceUnavailableFault, UnauthorizedFault
    {
        checkApiKey(apiKey);
        // Availability is checked only after the key; if the check returns normally, an empty
        // response signals a working service.
        getConversionManager().checkAvailable();
        return getResponseFactory().noContent();
    }

    /**
     * It has neither WSDLDocumentation nor WebParam annotations. After the key check it triggers
     * the conversion manager's cleanup and returns an empty response.
     */
    @Override
    @WebMethod
    public Object cleanup(String apiKey)
                    throws UnauthorizedFault {
        checkApiKey(apiKey);
        getConversionManager().runCleanup();
        return getResponseFactory().noContent();
    }

    /**
     * Makes sure that a {@link WebserviceConfiguration} is available, not
     * <code>null</code>.
     *
     * @param configuration
     * @throws NoConfigurationFault
     *             if no configuration is available
     */
    private void validateConfiguration(WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault {
        // Delegates with null as the second argument; this method declares NoConfigurationFault
        // and NoInputDocumentFault for what the manager rejects.
        getConversionManager().validateRequest(configuration, null);
    }

    @Override
    protected HttpServletResponse getResponse() {
        // Reads the servlet response stored under the standard JAX-WS servlet response key of the
        // current message context.
        return (HttpServletResponse) context.getMessageContext().get("javax.xml.ws.servlet.response");
    }

    @Override
    protected HttpServletRequest getRequest() {
        // Same lookup for the servlet request, which is used to build the SOAP statistics of each
        // conversion.
        return (HttpServletRequest) context.getMessageContext().get("javax.xml.ws.servlet.request");
    }

    @Override
    protected ResponseFactorySoap getResponseFactory() {
        // A new factory is created on every call, bound to the current message context and
        // response, so each operation's headers go to its own reply.
        return ResponseCreator.create(context.getMessageContext(), getResponse());
    }

}
