/*
 * Fault for a rejected configuration that carries a message supplied by the caller, answered with
 * the badRequest response. NoConfigurationFault extends it with a fixed message and inherits this
 * response mapping.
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
@ErrorId(ErrorIds.INVALID_CONFIGURATION)
public class InvalidConfigurationFault extends WebserviceFault {

	/**
	 * The constructor is package-private and is also called by the NoConfigurationFault subclass.
	 * The parent constructor wraps the message in a new WebserviceResult.
	 */
	InvalidConfigurationFault(String message) {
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
