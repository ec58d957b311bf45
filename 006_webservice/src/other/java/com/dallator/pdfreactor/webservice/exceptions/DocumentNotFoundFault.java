/*
 * Not-found fault for a document ID, optionally naming a page. getId returns the stored ID, but
 * the ID is not put into the message. The fault maps to a REST not-found response.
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
@ErrorId("documentNotFound")
public class DocumentNotFoundFault extends WebserviceFault {

	private final String documentId;

	public DocumentNotFoundFault(String documentId) {
		this(documentId, 0);
	}

	public DocumentNotFoundFault(String documentId, int pageNumber) {
		// Page 3 gives "No document page (number 3) was found with this ID", while 0 (the
		// one-argument constructor) or a negative number gives "No document was found with this
		// ID".
		super("No document " + (pageNumber > 0 ? "page (number " + pageNumber + ") " : "") + "was found with this ID");
		this.documentId = documentId;
	}

	public String getId() {
		return documentId;
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseHeaders.restResponseFactory(headers).notFound(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}
}
