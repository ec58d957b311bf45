/*
 * Reports that no conversion, or no page of it, exists for a given ID, with HTTP status 404. The
 * ID is kept for getId; the page number only shapes the message.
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

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(value = "documentNotFound", status = 404)
@WSDLDocumentation("Conversion does not exist.")
public class DocumentNotFoundFault extends WebserviceFault {

    private final String documentId;

    DocumentNotFoundFault(String id) {
        // Page 0 means no page, so the message refers to the whole document.
        this(id, 0);
    }

    DocumentNotFoundFault(String id, int pageNumber) {
        // Only a positive page adds the page clause: id "abc" with page 3 gives "No document page
        // (number 3) was found with this ID: abc", while page 0 or below gives "No document was
        // found with this ID: abc".
        super("No document " + ((pageNumber > 0) ? "page (number " + pageNumber + ") " : "") + "was found with this ID: " + id);
        this.documentId = id;
    }

    public String getId() {
        return documentId;
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseCreator.create(headers).error(this, getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }
}
