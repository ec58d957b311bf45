/*
 * Reports a configuration with no input document, as a fault with HTTP status 400 and a fixed
 * message naming the missing property. REST callers get it through toResponse and SOAP callers
 * through getFaultInfo, both from the same result object.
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
@ErrorId(value = "noInputDocument", status = 400)
@WSDLDocumentation("No input document was specified in the configuration.")
public class NoInputDocumentFault extends WebserviceFault {

    /**
     * Takes no arguments, so every instance carries the same message.
     */
    NoInputDocumentFault() {
        super("Missing required property: document");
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
