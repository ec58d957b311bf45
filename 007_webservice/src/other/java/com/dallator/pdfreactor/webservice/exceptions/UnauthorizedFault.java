/*
 * Fault reported under the unauthorized error ID that carries a message supplied by the caller. It
 * is the only fault in this package that uses ResponseCreator's unauthorized response.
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
@ErrorId(ErrorIds.UNAUTHORIZED)
public class UnauthorizedFault extends WebserviceFault {

	/**
	 * The constructor is package-private, and FaultFactory.newUnauthorizedFault creates instances.
	 */
	UnauthorizedFault(String message) {
		super(message);
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).unauthorized(this, getResult());
	}

}
