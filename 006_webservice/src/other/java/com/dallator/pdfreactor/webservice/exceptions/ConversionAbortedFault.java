package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId("conversionAborted")
public class ConversionAbortedFault extends UnprocessableConfigurationFault {
	/**
	 * Private so that faults are only made through create or restore.
	 */
	private ConversionAbortedFault(String message, WebserviceResult result) {
		super(message, result);
	}

	/**
	 * Creates a new failure indicating that a conversion was aborted because of
	 * a timeout.
	 *
	 * @param timeout The elapsed timeout in seconds
	 * @param log Optional log from the conversion
	 * @return the new fault
	 */
	public static ConversionAbortedFault create(int timeout, WebserviceLog log) {
        WebserviceResult result = new WebserviceResult("Conversion timeout is " + timeout + " seconds", log);
        // The fault message is taken from the result so both carry the same text.
        return new ConversionAbortedFault(result.getError(), result);
  	}
	
	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseHeaders.restResponseFactory(headers).internalServerError(this, getResult());
	}

	/**
	 * Rebuilds the fault from stored metadata, keeping its error and partial result.
	 */
	public static WebserviceFault restore(ConversionMetadata conversionMetadata) {
		return new ConversionAbortedFault(conversionMetadata.getError(), conversionMetadata.toPartialResult());
	}
}
