/*
 * SOAP endpoint for the conversion service, published through JAX-WS. Every operation checks the
 * API key first, then runs the getConversionManager3 checks and action for that operation. The
 * result goes through the ResponseFactorySoap from getConverterHelper. Its ok and noContent
 * methods emit a response event and hand back the value they were given, so each cast only
 * restores the declared return type. Servlet request and response objects are taken from the
 * injected WebServiceContext for the current call.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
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

import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;

@WebService(portName = "PDFreactorPort",
        serviceName = "PDFreactor",
        name = "PDFreactorWebservice")
public class PDFreactorSoap extends AbstractWebservice {
    /**
     * Target namespace of every named parameter and result below; changing it changes the
     * published SOAP contract.
     */
    static final String namespace = "http://webservice.pdfreactor.dallator.com/";
    private static final String documentIdParam = "documentId";
    private static final String pageParam = "page";

    /**
     * Injected by the JAX-WS runtime; getRequest, getResponse and getConverterHelper read the
     * current call's message context from it.
     */
    @Resource
    private WebServiceContext context;

    @Override
    @WebMethod
    @WebResult(name = "documentId", targetNamespace = namespace)
    public String convertAsync(
        @WebParam(name = "configuration", targetNamespace = namespace) WebserviceConfiguration configuration,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws AsyncUnavailableFault, NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, ConversionFailureFault, UnauthorizedFault {

        checkApiKey(apiKey);
        // Async availability is checked before the configuration is validated, so a service
        // without async support rejects the call even when the configuration is also invalid.
        getConversionManager3().checkAsyncAvailable();
        validateConfiguration(configuration);
        // The statistics info is created from the servlet request, so this call needs a
        // servlet-backed message context.
        final UUID documentId = getConversionManager3().convertAsync(configuration, WebserviceContext.getStatisticsManager2().createStatisticsInfo(getRequest()));
        // The id string is both the returned value and the statistics id of the response event.
        return (String) getConverterHelper().ok(documentId.toString(), documentId.toString());
    }

    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = namespace)
    public WebserviceResult convert(
    @WebParam(name = "configuration", targetNamespace = namespace) WebserviceConfiguration configuration,
    @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
    throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault {
        checkApiKey(apiKey);
        validateConfiguration(configuration);
        final WebserviceResult webserviceResult = getConversionManager3().convert(configuration, WebserviceContext.getStatisticsManager2().createStatisticsInfo(getRequest()));
        return (WebserviceResult) getConverterHelper().ok(webserviceResult);
    }

    @Override
    @WebMethod
    public byte[] convertAsBinary(@WebParam(name = "configuration", targetNamespace = namespace) WebserviceConfiguration configuration,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault, UnauthorizedFault {
        checkApiKey(apiKey);
        validateConfiguration(configuration);
        final WebserviceResult webserviceResult = getConversionManager3().convert(configuration, WebserviceContext.getStatisticsManager2().createStatisticsInfo(getRequest()));
        // Runs the same synchronous conversion as convert but returns only the document bytes from
        // the result.
        return (byte[]) getConverterHelper().ok(webserviceResult.getDocument());
    }

    @Override
    @WebMethod
    @WebResult(name = "progress", targetNamespace = namespace)
    public WebserviceProgress getProgress(@WebParam(name = documentIdParam, targetNamespace = namespace) String documentId,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws DocumentNotFoundFault, UnauthorizedFault {
        checkApiKey(apiKey);
        // checkDocument runs before getProgress, so an unknown id reaches the client as the
        // declared DocumentNotFoundFault.
        getConversionManager3().checkDocument(documentId);
        final WebserviceProgress progress = getConversionManager3().getProgress(documentId);
        return (WebserviceProgress) getConverterHelper().ok(progress, documentId);
    }

    @Override
    @WebMethod
    @WebResult(name = "result", targetNamespace = namespace)
    public WebserviceResult getDocument(@WebParam(name = documentIdParam, targetNamespace = namespace) String documentId,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault, UnauthorizedFault {
        checkApiKey(apiKey);
        getConversionManager3().checkDocument(documentId);
        return (WebserviceResult) getConverterHelper().ok(getConversionManager3().getDocument(documentId), documentId);
    }

    @Override
    @WebMethod
    public byte[] getDocumentAsBinary(@WebParam(name = documentIdParam, targetNamespace = namespace) String documentId,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault, UnauthorizedFault {
        checkApiKey(apiKey);
        getConversionManager3().checkDocument(documentId);
        // Same lookup as getDocument, returning only the document bytes of the stored result.
        return (byte[]) getConverterHelper().ok(getConversionManager3().getDocument(documentId).getDocument(), documentId);
    }

    @Override
    @WebMethod
    public byte[] getDocumentArrayAsBinary(@WebParam(name = documentIdParam, targetNamespace = namespace) String documentId,
        @WebParam(name = pageParam, targetNamespace = namespace) int page,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
    throws DocumentNotFoundFault, UnprocessableConfigurationFault, BadRequestFault, ConversionAbortedFault, UnauthorizedFault {
        checkApiKey(apiKey);
        // Checks that the id refers to a document array, then that page fits it, before the page
        // is fetched. A bad page is covered by the declared BadRequestFault.
        getConversionManager3().checkDocumentArray(documentId);
        getConversionManager3().checkPage(page, documentId);
        return (byte[]) getConverterHelper().ok(getConversionManager3().getDocumentPage(documentId, page, null), documentId);
    }

    @Override
    @WebMethod
    public Object deleteDocument(@WebParam(name = documentIdParam, targetNamespace = namespace) String documentId,
        @WebParam(name = "apiKey", targetNamespace = namespace) String apiKey)
        throws DocumentNotFoundFault, UnauthorizedFault {
        checkApiKey(apiKey);
        // No checkDocument call precedes the delete; DocumentNotFoundFault is declared on the
        // method for this path.
        getConversionManager3().deleteDocument(documentId);
        // noContent returns null, so the SOAP reply carries no value.
        return getConverterHelper().noContent();
    }

    @Override
    @WebMethod
    @WebResult(name = "version", targetNamespace = namespace)
    public WebserviceVersion getVersion(@WebParam(name = "apiKey", targetNamespace = namespace) String apiKey) throws UnauthorizedFault {
        checkApiKey(apiKey);
        return (WebserviceVersion) getConverterHelper().ok(WebserviceUtils.VERSION);
    }

    @Override
    @WebMethod
    public Object getStatus(@WebParam(name = "apiKey", targetNamespace = namespace) String apiKey) throws ServiceUnavailableFault, UnauthorizedFault {
        checkApiKey(apiKey);
        getConversionManager3().checkStatus(); //throws ServiceUnavailableFault when the service is unavailable
        return getConverterHelper().noContent();
    }

    private void validateConfiguration(WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault {
        // The cast fixes the static type of the null argument, which decides which
        // validateConfiguration signature the compiler binds.
        getConversionManager3().validateConfiguration(configuration, (String) null);
    }

    @Override
    protected HttpServletResponse getResponse() {
        // Uses the standard JAX-WS servlet response key of the message context.
        return (HttpServletResponse)context.getMessageContext().get("javax.xml.ws.servlet.response");
    }

    @Override
    protected HttpServletRequest getRequest() {
        // Uses the standard JAX-WS servlet request key of the message context.
        return (HttpServletRequest)context.getMessageContext().get("javax.xml.ws.servlet.request");
    }

    @Override
    protected ResponseFactorySoap getConverterHelper() {
        // Obtained on every call, bound to the current call's message context and servlet
        // response.
        return ResponseBuilders.createResponseFactory(context.getMessageContext(), getResponse());
    }
}
