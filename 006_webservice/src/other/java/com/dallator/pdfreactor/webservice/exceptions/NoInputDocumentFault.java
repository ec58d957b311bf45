/*
 * Fault for a request that lacks the document property, with a fixed message naming that property.
 * It maps to a REST bad-request response, returns its result as SOAP fault info, and has the ID
 * noInputDocument.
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
@ErrorId("noInputDocument")
public class NoInputDocumentFault extends WebserviceFault {
	public NoInputDocumentFault() {
		super("Missing required property: document");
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
