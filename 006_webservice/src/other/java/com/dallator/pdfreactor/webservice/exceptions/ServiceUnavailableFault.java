/*
 * Fault with a fixed message for a service that cannot currently take work. It uses the same
 * service-unavailable REST response as AsyncUnavailableFault but a different error ID, so clients
 * can tell the two cases apart.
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
@ErrorId("serviceUnavailable")
public class ServiceUnavailableFault extends WebserviceFault {

	public ServiceUnavailableFault() {
		super("The PDFreactor Web Service is currently not available.");
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseHeaders.restResponseFactory(headers).serviceUnavailable(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}
}
