/*
 * Reports a malformed request as a fault with HTTP status 400 and a message chosen by the caller.
 * toResponse and getFaultInfo both return the object from getResult(), so REST and SOAP clients
 * see the same message.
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
@ErrorId(value = "badRequest", status = 400)
@WSDLDocumentation("The page number you specified is either below 0 or exceeds the document's total number of pages.")
public class BadRequestFault extends WebserviceFault {

    /**
     * Reachable from other packages only through FaultFactory.newBadRequestFault; the message goes
     * to the base class unchanged.
     */
    BadRequestFault(final String message) {
        super(message);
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
