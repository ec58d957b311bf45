/*
 * Fault for a refused request that carries a message supplied by the caller, reported under the
 * requestRejected ID. It is answered with the forbidden response, the same mapping that
 * CommandRejectedFault uses.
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
@ErrorId(ErrorIds.REQUEST_REJECTED)
public class RequestRejectedFault extends WebserviceFault {

	/**
	 * The constructor is package-private, and FaultFactory.newRequestRejectedFault creates
	 * instances.
	 */
	RequestRejectedFault(String message) {
		super(message);
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).forbidden(this, getResult());
	}
}
