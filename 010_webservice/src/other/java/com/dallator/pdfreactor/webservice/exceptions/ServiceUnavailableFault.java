/*
 * Signals, with a fixed message, that the service cannot take requests right now. toResponse gives
 * the same kind of service-unavailable REST response as AsyncUnavailableFault. getFaultInfo
 * returns the WebserviceResult built from the message, for use as the SOAP fault detail.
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
 * Fault indicating that the service is currently not available.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class ServiceUnavailableFault extends WebserviceFault {

    public ServiceUnavailableFault() {
        super("The PDFreactor Web Service is currently not available.");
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
