/*
 * Reports a document ID that matched nothing. The ID is kept for getId but appears neither in the
 * fixed message nor in the WebserviceResult built from that message. toResponse maps the fault to
 * a not-found REST response, and getFaultInfo gives the SOAP fault detail.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.ResponseFactory;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

/**
 * Fault indicating that no document was found with the given ID.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class DocumentNotFoundFault extends WebserviceFault {

    private final String documentId;

    public DocumentNotFoundFault(String documentId) {
        super("No document was found with this ID");
        this.documentId = documentId;
    }
    
    public String getId() {
        return documentId;
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).notFound(this, this.getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return this.getResult();
    }

}
