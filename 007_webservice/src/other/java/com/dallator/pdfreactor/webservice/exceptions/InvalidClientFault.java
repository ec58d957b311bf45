/*
 * Fault reported under the invalidClient error ID that carries a message supplied by the caller.
 * REST callers get the badRequest response, and SOAP callers get the same WebserviceResult through
 * getFaultInfo.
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
@ErrorId(ErrorIds.INVALID_CLIENT)
public class InvalidClientFault extends WebserviceFault {

	/**
	 * The constructor is package-private, and FaultFactory.newInvalidClientFault creates
	 * instances.
	 */
	InvalidClientFault(String message) {
		super(message);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).badRequest(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
