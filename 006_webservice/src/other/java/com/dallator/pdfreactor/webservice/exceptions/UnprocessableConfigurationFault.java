package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

/**
 * This type of exception will be thrown if a conversion cannot be performed and
 * all other more specific error IDs don't match. Besides of being used directly
 * it is also used as base class.
 */
@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId("unprocessableConfiguration")
public class UnprocessableConfigurationFault extends WebserviceFault {

	protected UnprocessableConfigurationFault(String message, WebserviceResult result) {
		super(message, result);
	}

	/**
	 * Creates a new failure for a specific exception. If an error message is
	 * provided with the original exception it will be used to create the new
	 * error message.
	 * 
	 * @param t The original exception
	 * @param log Optional log from the conversion
	 * @return the new fault
	 */
	public static UnprocessableConfigurationFault create(Throwable t, WebserviceLog log) {
		// Only an exact PDFreactorException keeps its message unchanged; subclasses get a prefix
		// derived from their class name.
		if (t.getClass().equals(PDFreactorException.class)) {
			return buildFault(t.getMessage(), log);
		}
		String clazz = t.getClass().getSimpleName();
		String message = "";
		// The simple name is split before each capital except the first, so
		// "InvalidInputException" gives "Invalid", "Input", "Exception".
		String[] split = clazz.split("(?<!^)(?=[A-Z])");
		// A trailing "Exception" is dropped unless it is the only word.
		if (split.length > 1 && split[split.length - 1].equalsIgnoreCase("Exception"))
			split[split.length - 1] = "";
	  	for(String s : split) {
	  		message += s;
	  		// A one-letter piece gets no space, so runs of capitals stay together: "PDFError"
	  		// becomes "PDF Error".
	  		if (s.length() > 1)
	  			message += " ";
	  	}
	  	message = message.trim();
	  	// An empty prefix, as for a class named "Exception", falls back to the plain message.
	  	if (message.length() == 0) {
	  		return buildFault(t.getMessage(), log);
	  	}
	  	// Example: "Invalid Input: bad value"; a null message is shown as "null".
	  	message += ": " + t.getMessage();
	  	return buildFault(message, log);
	}

	/**
	 * Create a new failure for a specific exception. If an error message is
	 * provided with the original exception it will be used to create the new
	 * error message.
	 * 
	 * @param e The original exception
	 * @return the new fault
	 */
	public static UnprocessableConfigurationFault create(Exception e) {
		// Same as the two-argument form without a log.
		return create(e, null);
	}

	/**
	 * Creates a new exception for the provided message.
	 * 
	 * @param msg Error message
	 * @param log Optional log from the conversion
	 * @return the new fault
	 */
	private static UnprocessableConfigurationFault buildFault(String msg, WebserviceLog log) {
	  	// The fault message is taken from the result so both carry the same text.
	  	WebserviceResult result = new WebserviceResult(msg, log);
	  	return new UnprocessableConfigurationFault(result.getError(), result);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		// Maps to an HTTP unprocessable-entity response carrying the fault result.
		return ResponseHeaders.restResponseFactory(headers).unprocessableEntity(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	/**
	 * Rebuilds the fault from stored metadata, keeping its error and partial result.
	 */
	public static WebserviceFault restore(ConversionMetadata conversionMetadata) {
		return new UnprocessableConfigurationFault(conversionMetadata.getError(), conversionMetadata.toPartialResult());
	}
}
