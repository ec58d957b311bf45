/*
 * Carries a fixed message and answers REST callers with the serviceUnavailable response. This is
 * the same mapping as AsyncUnavailableFault, but the fault is reported under its own error ID.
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

/**
 * Indicates the PDFreactor Web Service itself is currently not available.
 */
@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.SERVICE_UNAVAILABLE)
public class ServiceUnavailableFault extends WebserviceFault {

	/**
	 * Takes no parameters, so every instance gets the same message and a WebserviceResult that the
	 * parent constructor builds from it.
	 */
	ServiceUnavailableFault() {
		super("The PDFreactor Web Service is currently not available.");
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).serviceUnavailable(this, getResult());
	}

	/**
	 * Returns the same object as getResult, so SOAP callers see what REST callers see.
	 */
	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
