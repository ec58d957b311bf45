/*
 * Signals, with a fixed message, that asynchronous conversions are not offered. One object serves
 * both bindings. JAX-WS reports it as a SOAP fault whose detail is getFaultInfo's
 * WebserviceResult. For REST, toResponse builds a service-unavailable response through a
 * ResponseFactory created from the request headers.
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
 * Fault indicating that asynchronous conversions are not available in this
 * web service.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class AsyncUnavailableFault extends WebserviceFault {

    public AsyncUnavailableFault() {
        super("Asynchronous conversions are not available in this PDFreactor Web Service.");
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).serviceUnavailable(this, this.getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return this.getResult();
    }


}
