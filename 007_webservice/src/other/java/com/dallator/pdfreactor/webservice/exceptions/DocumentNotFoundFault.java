/*
 * Fault for a lookup by document ID that found nothing, optionally naming a page. It keeps the ID
 * for callers and answers REST requests with the notFound response.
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
@ErrorId(ErrorIds.DOCUMENT_NOT_FOUND)
public class DocumentNotFoundFault extends WebserviceFault {

	/**
	 * The requested ID is stored only here and does not appear in the message.
	 */
	private final String documentId;

	DocumentNotFoundFault(String documentId) {
		this(documentId, 0);
	}

	/**
	 * A contentIndex above zero adds the page to the message. Index 3 gives "No document page
	 * (number 3) was found with this ID", while 0 or a negative index gives "No document was found
	 * with this ID".
	 */
	DocumentNotFoundFault(String documentId, int contentIndex) {
		super("No document " + (contentIndex > 0 ? "page (number " + contentIndex + ") " : "") + "was found with this ID");
		this.documentId = documentId;
	}

	public String getId() {
		return this.documentId;
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).notFound(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
