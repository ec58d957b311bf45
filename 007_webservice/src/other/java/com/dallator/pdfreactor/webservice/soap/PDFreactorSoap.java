/*
 * Exposes the conversion service as a SOAP endpoint whose operations override those of the
 * webservice base class. Every operation first checks the API key, then runs the conversion
 * manager's precondition checks (async availability, configuration, document or page), and only
 * then does the actual work. Results pass through a SOAP response factory built per call from the
 * injected WebServiceContext; it adds response headers and returns the value unchanged, which is
 * why each result is cast back to its declared type. Conversion requests also create a SOAP
 * statistics record from the underlying servlet request.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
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
import javax.xml.ws.handler.soap.SOAPMessageContext;

@WebService(portName = "PDFreactorPort",
serviceName = "PDFreactor",
name = "PDFreactorWebservice")
public class PDFreactorSoap extends AbstractWebservice
{
	/**
	 * Namespace shared by every result and parameter element, so clients must qualify those
	 * elements with it.
	 */
	static final String TARGET_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";
	private static final String DOCUMENT_ID = "documentId";
	private static final String PAGE = "page";

	/**
	 * Injected by the JAX-WS container; the servlet request, the servlet response and the message
	 * context for the current call are all read from it.
	 */
	@Resource
	private WebServiceContext webServiceContext;

	@Override
	@WebMethod
	@WebResult(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE)
	public String convertAsync(@WebParam(name = "configuration", targetNamespace = TARGET_NAMESPACE) WebserviceConfiguration configuration,
							   @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws AsyncUnavailableFault,
																												  NoConfigurationFault,
																												  NoInputDocumentFault,
																												  InvalidConfigurationFault,
																												  ConversionFailureFault,
																												  UnauthorizedFault
	{
		// The key check comes first, so an unauthorized caller gets UnauthorizedFault before any
		// availability or configuration fault.
		checkApiKey(apiKey);

		//Throws exception if asynchronous conversions are not available
		getConversionManager().checkAsyncAvailable();

		// Validation runs before the statistics record is created, so a rejected configuration
		// never increments the reporter's conversion counter or reaches the manager.
		validateConfiguration(configuration);

		// The returned UUID serves both as the result and as the request id for the response
		// headers.
		UUID id = getConversionManager().convertAsync(configuration, WebserviceRuntime.getStatisticsReporter().createSoapStatistics(getRequest()));
		return (String) getResponseFactory().ok(id.toString(), id.toString());
	}

	@Override
	@WebMethod
	@WebResult(name = "result", targetNamespace = TARGET_NAMESPACE)
	public WebserviceResult convert(@WebParam(name = "configuration", targetNamespace = TARGET_NAMESPACE) WebserviceConfiguration configuration,
									@WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws NoConfigurationFault,
																														 NoInputDocumentFault,
																														 InvalidConfigurationFault,
																														 UnprocessableConfigurationFault,
																														 ConversionFailureFault,
																														 ConversionAbortedFault,
																														 UnauthorizedFault
	{
		checkApiKey(apiKey);

		validateConfiguration(configuration);

		// Runs the conversion synchronously; the statistics record carries the service tag "soap"
		// and the details of this request.
		WebserviceResult result = getConversionManager().convert(configuration, WebserviceRuntime.getStatisticsReporter().createSoapStatistics(getRequest()));
		return (WebserviceResult) getResponseFactory().ok(result);
	}

	@Override
	@WebMethod
	public byte[] convertAsBinary(@WebParam(name = "configuration", targetNamespace = TARGET_NAMESPACE) WebserviceConfiguration configuration,
								  @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws NoConfigurationFault,
																													   NoInputDocumentFault,
																													   InvalidConfigurationFault,
																													   UnprocessableConfigurationFault,
																													   ConversionFailureFault,
																													   ConversionAbortedFault,
																													   UnauthorizedFault
	{
		checkApiKey(apiKey);

		validateConfiguration(configuration);

		WebserviceResult result = getConversionManager().convert(configuration, WebserviceRuntime.getStatisticsReporter().createSoapStatistics(getRequest()));
		// Only the document bytes of the result are returned, whereas convert returns the whole
		// result object.
		return (byte[]) getResponseFactory().ok(result.getDocument());
	}

	@Override
	@WebMethod
	@WebResult(name = "progress", targetNamespace = TARGET_NAMESPACE)
	public WebserviceProgress getProgress(@WebParam(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE) String documentId,
										  @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws DocumentNotFoundFault, UnauthorizedFault
	{
		checkApiKey(apiKey);

		// checkDocument is called first, so the progress lookup only runs once the id has passed
		// that check.
		getConversionManager().checkDocument(documentId);

		WebserviceProgress result = getConversionManager().getProgress(documentId);
		return (WebserviceProgress) getResponseFactory().ok(result, documentId);
	}

	@Override
	@WebMethod
	@WebResult(name = "result", targetNamespace = TARGET_NAMESPACE)
	public WebserviceResult getDocument(@WebParam(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE) String documentId,
										@WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws DocumentNotFoundFault,
																															 UnprocessableConfigurationFault,
																															 ConversionAbortedFault,
																															 UnauthorizedFault
	{
		checkApiKey(apiKey);

		getConversionManager().checkDocument(documentId);

		// The document id is passed as the request id, so the response headers identify which
		// document was served.
		return (WebserviceResult) getResponseFactory().ok(getConversionManager().getDocument(documentId), documentId);
	}

	@Override
	@WebMethod
	public byte[] getDocumentAsBinary(@WebParam(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE) String documentId,
									  @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws DocumentNotFoundFault,
																														   UnprocessableConfigurationFault,
																														   ConversionAbortedFault,
																														   UnauthorizedFault {
		checkApiKey(apiKey);
		
		getConversionManager().checkDocument(documentId);
		
		WebserviceResult result = getConversionManager().getDocument(documentId);
		return (byte[]) getResponseFactory().ok(result.getDocument(), documentId);
	}

	@Override
	@WebMethod
	public byte[] getDocumentArrayAsBinary(@WebParam(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE) String documentId,
										   @WebParam(name = PAGE, targetNamespace = TARGET_NAMESPACE) int page,
										   @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws DocumentNotFoundFault,
																																UnprocessableConfigurationFault,
																																BadRequestFault,
																																ConversionAbortedFault,
																																UnauthorizedFault {
		checkApiKey(apiKey);

		// The id is checked as a document array and the page number against it before the page is
		// fetched; the page is passed through as given, with null as the third argument.
		getConversionManager().checkDocumentArray(documentId);

		getConversionManager().checkPage(page, documentId);
				
		return (byte[]) getResponseFactory().ok(getConversionManager().getDocumentPage(documentId, page, null), documentId);
	}

	@Override
	@WebMethod
	public Object deleteDocument(@WebParam(name = DOCUMENT_ID, targetNamespace = TARGET_NAMESPACE) String documentId,
								 @WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws DocumentNotFoundFault,
																													  UnauthorizedFault
	{
		checkApiKey(apiKey);

		// No checkDocument call precedes the deletion; on success the response carries only
		// headers and a null body.
		getConversionManager().deleteDocument(documentId);

		return getResponseFactory().noContent();
	}

	@Override
	@WebMethod
	@WebResult(name = "version", targetNamespace = TARGET_NAMESPACE)
	public WebserviceVersion getVersion(@WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws UnauthorizedFault
	{
		checkApiKey(apiKey);
		// Apart from the key check and the response headers, this returns the VERSION constant and
		// does nothing else.
		return (WebserviceVersion) getResponseFactory().ok(WebserviceToolkit.VERSION);
	}

	@Override
	@WebMethod
	public Object getStatus(@WebParam(name = "apiKey", targetNamespace = TARGET_NAMESPACE) String apiKey) throws ServiceUnavailableFault,
																												  UnauthorizedFault
	{
		checkApiKey(apiKey);
		// On success the body is null and only the headers are set.
		getConversionManager().checkStatus();
		return getResponseFactory().noContent();
	}

	@Override
	@WebMethod
	public Object cleanup(String apiKey) throws UnauthorizedFault
	{
		checkApiKey(apiKey);
		getConversionManager().cleanup();
		return getResponseFactory().noContent();
	}

	private void validateConfiguration(WebserviceConfiguration configuration) throws NoConfigurationFault, NoInputDocumentFault
	{
		// The cast makes the null second argument's static type String.
		getConversionManager().validateConfiguration(configuration, (String)null);
	}

	@Override
	protected HttpServletResponse getResponse()
	{
		// Reads the servlet object that the container placed in the message context; each call
		// looks it up again for the current request.
		return (HttpServletResponse)webServiceContext.getMessageContext().get(SOAPMessageContext.SERVLET_RESPONSE);
	}

	@Override
	protected HttpServletRequest getRequest()
	{
		return (HttpServletRequest)webServiceContext.getMessageContext().get(SOAPMessageContext.SERVLET_REQUEST);
	}

	@Override
	protected ResponseFactorySoap getResponseFactory()
	{
		// A new factory is created on every call, bound to the current message context and
		// response.
		return ResponseCreator.create(webServiceContext.getMessageContext(), getResponse());
	}
}
