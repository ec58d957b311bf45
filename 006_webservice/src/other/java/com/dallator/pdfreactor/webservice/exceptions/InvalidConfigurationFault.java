/*
 * Fault for a rejected configuration that carries the caller's message and maps to a REST
 * bad-request response. It is also the base of NoConfigurationFault, which inherits this response
 * and fault info but supplies its own fixed message and error ID.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId("invalidConfiguration")
public class InvalidConfigurationFault extends WebserviceFault {
	public InvalidConfigurationFault(String message) {
		super(message);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseHeaders.restResponseFactory(headers).badRequest(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
