/*
 * Exposes document conversion as a SOAP service. Each web method checks its input, then hands the
 * work to the conversion manager inherited from AbstractWebservice. Synchronous calls return the
 * full result or only its bytes. convertAsync returns a document id string, which the client
 * passes back to getProgress, getDocument, getDocumentAsBinary, getDocumentArrayAsBinary or
 * deleteDocument. getRequest and getResponse read servlet objects from the injected context, so
 * they only work while a web method call is being handled.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionAbortedFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionFailureFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.pdfreactor.webservice.util.Utils;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

@WebService(portName = "PDFreactorPort", serviceName = "PDFreactor", name = "PDFreactorWebservice")
public class PDFreactorSoap extends AbstractWebservice {

    /**
     * Target namespace for every named result and parameter element below, so all message elements
     * are qualified in the same namespace.
     */
    static final String namespace = "http://webservice.example/";

    /**
     * Shared element name for the id returned by convertAsync and the id parameter of every lookup
     * method, so clients send back the same element they received.
     */
    private static final String documentIdKey = "documentId";
    private static final String pageKey = "page";

    /**
     * Injected by the JAX-WS container; its message context reflects the request currently being
     * served.
     */
    @Resource
    private WebServiceContext webServiceContext;

    @Override
    @WebMethod
    @WebResult(name = documentIdKey, targetNamespace = namespace)
    public String convertAsync(@WebParam(name = "configuration", targetNamespace = namespace) WebserviceData.WebserviceConfiguration configuration) throws AsyncUnavailableFault, NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, ConversionFailureFault {
        // Availability is checked before validation, so when async conversion is unavailable the
        // caller gets AsyncUnavailableFault even if the configuration is null.
        getConversionManager().checkAsyncAvailable();
        validateConfiguration(configuration);
        // The handle from startAsyncConversion is turned into a string with toString; that string
        // is the id the lookup methods accept.
        return getConversionManager().startAsyncConversion(configuration).toString();
    }

    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = namespace)
    public WebserviceResult convert(@WebParam(name = "configuration", targetNamespace = namespace) WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault {
        // Validation runs first so a missing configuration or input document fails with a specific
        // fault before the manager is called.
        validateConfiguration(configuration);
        return getConversionManager().convert(configuration);
    }

    @Override
    @WebMethod
    public byte[] convertAsBinary(@WebParam(name = "configuration", targetNamespace = namespace) WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault {
        validateConfiguration(configuration);
        // Only the document bytes of the conversion result are returned; the other result fields
        // are dropped.
        return getConversionManager().convert(configuration).getDocument();
    }

    @Override
    @WebMethod
    @WebResult(name = "progress", targetNamespace = namespace)
    public WebserviceProgress getProgress(@WebParam(name = documentIdKey, targetNamespace = namespace) String documentId) throws DocumentNotFoundFault {
        // The id is checked before the lookup, so an unknown id surfaces as DocumentNotFoundFault
        // instead of reaching getProgress.
        getConversionManager().checkDocumentId(documentId);
        return getConversionManager().getProgress(documentId);
    }

    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = namespace)
    public WebserviceResult getDocument(@WebParam(name = documentIdKey, targetNamespace = namespace) String documentId) throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault {
        getConversionManager().checkDocumentId(documentId);
        return getConversionManager().getDocument(documentId);
    }

    @Override
    @WebMethod
    public byte[] getDocumentAsBinary(@WebParam(name = documentIdKey, targetNamespace = namespace) String documentId) throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault {
        getConversionManager().checkDocumentId(documentId);
        return getConversionManager().getDocument(documentId).getDocument();
    }

    @Override
    @WebMethod
    public byte[] getDocumentArrayAsBinary(@WebParam(name = documentIdKey, targetNamespace = namespace) String documentId, @WebParam(name = pageKey, targetNamespace = namespace) int page) throws DocumentNotFoundFault, UnprocessableConfigurationFault, BadRequestFault, ConversionAbortedFault {
        // Uses checkDocumentArray instead of checkDocumentId. The document is checked before the
        // page, so checkPage always runs against an id that has passed that check.
        getConversionManager().checkDocumentArray(documentId);
        getConversionManager().checkPage(page, documentId);
        // The third argument is passed as null.
        return getConversionManager().getDocumentPage(documentId, page, null);
    }

    @Override
    @WebMethod
    public Object deleteDocument(@WebParam(name = documentIdKey, targetNamespace = namespace) String documentId) throws DocumentNotFoundFault {
        // No id check runs first, unlike the getters, so any fault for an unknown id comes from
        // deleteDocument itself.
        getConversionManager().deleteDocument(documentId);
        // Null means the SOAP response carries no value.
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "version", targetNamespace = namespace)
    public WebserviceVersion getVersion() {
        // Returns the shared static version object from Utils without copying it.
        return Utils.version;
    }

    @Override
    @WebMethod
    public String getStatus() throws ServiceUnavailableFault {
        // When the check passes, null is returned as an empty success response. A failing check
        // surfaces as ServiceUnavailableFault.
        getConversionManager().checkStatus();
        return null;
    }

    /**
     * Rejects a null configuration with NoConfigurationFault. It then rejects a configuration
     * whose document is null with NoInputDocumentFault, in that order.
     */
    private void validateConfiguration(WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault {
        if (configuration == null) {
            throw new NoConfigurationFault();
        }
        if (configuration.getDocument() == null) {
            throw new NoInputDocumentFault();
        }
    }

    @Override
    protected HttpServletResponse getResponse() {
        // Reads the servlet response that the JAX-WS runtime stores in the message context. If the
        // runtime did not store one, the map lookup yields null.
        return (HttpServletResponse) webServiceContext.getMessageContext().get(MessageContext.SERVLET_RESPONSE);
    }

    @Override
    protected HttpServletRequest getRequest() {
        // Same lookup as getResponse, using the servlet request key.
        return (HttpServletRequest) webServiceContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
    }
}
