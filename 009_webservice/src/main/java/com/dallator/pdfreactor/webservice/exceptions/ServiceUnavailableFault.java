/*
 * Signals that the service is running but cannot take on the requested work, with HTTP status 503
 * and a fixed message. REST callers receive the result through toResponse and SOAP callers through
 * getFaultInfo, both from the same object.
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
@ErrorId(value = "serviceUnavailable", status = 503)
@WSDLDocumentation("The PDFreactor Web Service is running and reachable, but not in a state to perform the requested task.")
public class ServiceUnavailableFault extends WebserviceFault {

    /**
     * Package-private and argument-free; code elsewhere obtains it from
     * FaultFactory.newServiceUnavailableFault.
     */
    ServiceUnavailableFault() {
        super("The PDFreactor Web Service is currently not available.");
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
