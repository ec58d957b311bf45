/*
 * Fault with a fixed message naming the missing document property. Like the other
 * request-validation faults here, it answers REST callers with the badRequest response and returns
 * its result as the SOAP fault info.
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
 * Fault for a configuration that lacks the required document property.
 */
@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.NO_INPUT_DOCUMENT)
public class NoInputDocumentFault extends WebserviceFault {

	/**
	 * Takes no arguments because the message never varies, so every instance reports the same
	 * error text.
	 */
	NoInputDocumentFault() {
		super("Missing required property: document");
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
