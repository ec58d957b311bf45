/*
 * Rejects a conversion request that lacks the document property, using a fixed message. toResponse
 * yields a bad-request REST response through a ResponseFactory created from the request headers.
 * getFaultInfo hands the fault's WebserviceResult to JAX-WS as the SOAP fault detail.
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
 * Fault triggered when a request for conversion has been made without
 * supplying any document to be converted.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class NoInputDocumentFault extends WebserviceFault {

    public NoInputDocumentFault() {
        super("Missing required property: document");
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).badRequest(this, this.getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return this.getResult();
    }
}
