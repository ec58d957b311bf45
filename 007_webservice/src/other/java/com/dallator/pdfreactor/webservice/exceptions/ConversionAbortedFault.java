/*
 * Fault for an aborted conversion. It extends UnprocessableConfigurationFault and inherits its
 * getFaultInfo, but answers with the internalServerError response instead of unprocessableEntity.
 * The private constructor means instances are built in one of two ways: fresh from conversion
 * metadata, a message and a log, or restored from stored metadata alone.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.CONVERSION_ABORTED)
public class ConversionAbortedFault extends UnprocessableConfigurationFault {

	private ConversionAbortedFault(String message, WebserviceResult result) {
		super(message, result);
	}

	/**
	 * Turns the timeout in seconds into a message. For example, a delay of 30 gives "Conversion
	 * timeout is 30 seconds".
	 */
	static ConversionAbortedFault create(ConversionMetadata metadata, int delay, WebserviceLog log) {
		return create(metadata, "Conversion timeout is " + delay + " seconds", log);
	}

	static ConversionAbortedFault create(ConversionMetadata metadata, String message, WebserviceLog log) {
		WebserviceResult result = new WebserviceResult(metadata, message, log);
		// The exception message is read back from result.getError() instead of the raw message, so
		// the exception and its result carry the same error text.
		return new ConversionAbortedFault(result.getError(), result);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).internalServerError(this, getResult());
	}

	/**
	 * Rebuilds the fault from metadata alone, using its stored error text and partial result, with
	 * no fresh log.
	 */
	public static WebserviceFault restore(ConversionMetadata metadata) {
		return new ConversionAbortedFault(metadata.getError(), metadata.toPartialResult());
	}

}
