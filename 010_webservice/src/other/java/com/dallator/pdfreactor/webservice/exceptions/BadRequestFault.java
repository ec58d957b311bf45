/*
 * Reports bad request data, with the caller's message wrapped in the fault's WebserviceResult.
 * Under SOAP it is thrown as a JAX-WS fault whose detail is that result. Under REST, toResponse
 * turns it into a bad-request response via a ResponseFactory created from the request headers.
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
 * Fault indicating a problem with the supplied request data.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class BadRequestFault extends WebserviceFault {

    public BadRequestFault(String message) {
        super(message);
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
