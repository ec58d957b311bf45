/*
 * Fault with a fixed message for asynchronous conversion, reported under the asyncUnavailable ID.
 * REST callers get ResponseCreator's serviceUnavailable response, and SOAP callers get the same
 * result object through getFaultInfo.
 */
package com.dallator.pdfreactor.webservice.exceptions;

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
@ErrorId(ErrorIds.ASYNC_UNAVAILABLE)
public class AsyncUnavailableFault extends WebserviceFault {

	/**
	 * The constructor is package-private, so instances come from FaultFactory. The one-argument
	 * parent constructor wraps the message in a new WebserviceResult.
	 */
	AsyncUnavailableFault() {
		super("Asynchronous conversions are not available in this PDFreactor Web Service.");
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).serviceUnavailable(this, getResult());
	}

	/**
	 * Returns the same object as getResult, so REST and SOAP callers see identical fault details.
	 */
	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
