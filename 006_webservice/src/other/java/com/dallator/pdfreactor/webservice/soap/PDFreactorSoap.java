/*
 * Exposes the conversion service as a JAX-WS SOAP endpoint. Each operation checks its input, calls
 * the shared conversion manager and returns its value through getServiceStatus(). That call
 * applies response headers built from the current message and, where one applies, a document id.
 * Synchronous conversions return a result or its raw bytes. Asynchronous ones return a document
 * id, which the caller then uses with getProgress, getDocument, the binary variants and
 * deleteDocument. A statistics record is built from the servlet request for each conversion call.
 * The servlet request and response are read from the injected WebServiceContext, so they are valid
 * only while a call is being handled.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;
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

import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Sets the port, service and port type names that appear in the generated WSDL.
 */
@WebService(portName = "PDFreactorPort", serviceName = "PDFreactor", name = "PDFreactorWebservice")
public class PDFreactorSoap extends AbstractWebservice {

	static final String NAMESPACE = "http://webservice.pdfreactor.dallator.com/";

	/**
	 * Injected by the JAX-WS runtime per call, and used to reach the servlet request and response
	 * and the message context.
	 */
	@Resource
	private WebServiceContext webServiceContext;

	private static final String DOCUMENT_ID_PARAM = "documentId";
	private static final String PAGE_PARAM = "page";

	@Override
	@WebMethod
	@WebResult(name = DOCUMENT_ID_PARAM, targetNamespace = NAMESPACE)
	public String convertAsync(@WebParam(name = "configuration", targetNamespace = NAMESPACE) WebserviceData.WebserviceConfiguration configuration) throws AsyncUnavailableFault, NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, ConversionFailureFault {
		// Checked before the configuration, so a server without async support fails first, even
		// when the configuration is missing.
		getConversionManager().checkAsyncAvailable();
		validateConfiguration(configuration);
		// The statistics record may be null when no statistics plugin is installed.
		UUID id = getConversionManager().submitAsync(configuration, ServiceContext.getStatistics().createSoapRecord(getRequest()));
		// The same id is both returned as the result and passed as the document id for the
		// response headers. ok returns its first argument unchanged, which is why the cast to
		// String is valid.
		return (String) getServiceStatus().ok(id.toString(), id.toString());
	}

	@Override
	@WebMethod
	@WebResult(name = "result", targetNamespace = NAMESPACE)
	public WebserviceResult convert(@WebParam(name = "configuration", targetNamespace = NAMESPACE) WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault {
		validateConfiguration(configuration);
		// Blocks until the conversion ends, and any failure is raised as one of the declared
		// faults.
		WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatistics().createSoapRecord(getRequest()));
		return (WebserviceResult) getServiceStatus().ok(result);
	}

	@Override
	@WebMethod
	public byte[] convertAsBinary(@WebParam(name = "configuration", targetNamespace = NAMESPACE) WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault, InvalidConfigurationFault, UnprocessableConfigurationFault, ConversionFailureFault, ConversionAbortedFault {
		validateConfiguration(configuration);
		WebserviceResult result = getConversionManager().convert(configuration, ServiceContext.getStatistics().createSoapRecord(getRequest()));
		// Only the document content of the result is returned, so the other fields of the result
		// are dropped.
		return (byte[]) getServiceStatus().ok(result.getDocument());
	}

	@Override
	@WebMethod
	@WebResult(name = "progress", targetNamespace = NAMESPACE)
	public WebserviceProgress getProgress(@WebParam(name = "documentId", targetNamespace = NAMESPACE) String documentId) throws DocumentNotFoundFault {
		// Fails with DocumentNotFoundFault for an unknown id before any progress lookup.
		getConversionManager().requireDocument(documentId);
		WebserviceProgress progress = getConversionManager().getProgress(documentId);
		return (WebserviceProgress) getServiceStatus().ok(progress, documentId);
	}

	@Override
	@WebMethod
	@WebResult(name = "result", targetNamespace = NAMESPACE)
	public WebserviceResult getDocument(@WebParam(name = DOCUMENT_ID_PARAM, targetNamespace = NAMESPACE) String documentId) throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault {
		getConversionManager().requireDocument(documentId);
		// The document id is passed along so the response headers can refer to the document.
		return (WebserviceResult) getServiceStatus().ok(getConversionManager().getDocument(documentId), documentId);
	}

	@Override
	@WebMethod
	public byte[] getDocumentAsBinary(@WebParam(name = DOCUMENT_ID_PARAM, targetNamespace = NAMESPACE) String documentId) throws DocumentNotFoundFault, UnprocessableConfigurationFault, ConversionAbortedFault {
		getConversionManager().requireDocument(documentId);
		return (byte[]) getServiceStatus().ok(getConversionManager().getDocument(documentId).getDocument(), documentId);
	}

	@Override
	@WebMethod
	public byte[] getDocumentArrayAsBinary(@WebParam(name = DOCUMENT_ID_PARAM, targetNamespace = NAMESPACE) String documentId, @WebParam(name = PAGE_PARAM, targetNamespace = NAMESPACE) int page) throws DocumentNotFoundFault, UnprocessableConfigurationFault, BadRequestFault, ConversionAbortedFault {
		// Both the document and the page number are checked before any bytes are fetched, and a
		// bad page raises BadRequestFault.
		getConversionManager().checkDocumentExists(documentId);
		getConversionManager().checkPageNumber(page, documentId);
		return (byte[]) getServiceStatus().ok(getConversionManager().getDocumentArrayAsBinary(documentId, page, null), documentId);
	}

	@Override
	@WebMethod
	public Object deleteDocument(@WebParam(name = DOCUMENT_ID_PARAM, targetNamespace = NAMESPACE) String documentId) throws DocumentNotFoundFault {
		// The manager raises DocumentNotFoundFault for an unknown id. On success the operation
		// returns null, with only the headers applied.
		getConversionManager().deleteDocument(documentId);
		return getServiceStatus().noContent();
	}

	@Override
	@WebMethod
	@WebResult(name = "version", targetNamespace = NAMESPACE)
	public WebserviceVersion getVersion() {
		return (WebserviceVersion) getServiceStatus().ok(WebserviceUtils.VERSION);
	}

	@Override
	@WebMethod
	public Object getStatus() throws ServiceUnavailableFault {
		// Throws ServiceUnavailableFault when the service is unavailable. Otherwise the call
		// returns null with headers only.
		getConversionManager().checkStatus();
		return getServiceStatus().noContent();
	}

	/**
	 * A null configuration is reported before a missing input document, so each call raises at
	 * most one of the two faults.
	 */
	private void validateConfiguration(WebserviceData.WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault {
		if (configuration == null) {
			throw new NoConfigurationFault();
		} else if (configuration.getDocument() == null) {
			throw new NoInputDocumentFault();
		}
	}

	@Override
	protected HttpServletResponse getResponse() {
		// Works only while a SOAP call is being handled, because the message context belongs to
		// the current request.
		return (HttpServletResponse) webServiceContext.getMessageContext().get(MessageContext.SERVLET_RESPONSE);
	}

	@Override
	protected HttpServletRequest getRequest() {
		return (HttpServletRequest) webServiceContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
	}

	@Override
	protected ResponseFactorySoap getServiceStatus() {
		// A new factory is built on every call and tied to the current message and response.
		return ResponseHeaders.soapResponseFactory(webServiceContext.getMessageContext(), getResponse());
	}

}
