/*
 * Rejects a request from a client version that is no longer supported, with HTTP status 400 and a
 * caller-supplied message. Like the other faults here, it returns the same result object to REST
 * callers through toResponse and to SOAP callers through getFaultInfo.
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
@ErrorId(value = "invalidClient", status = 400)
@WSDLDocumentation("The version of the client that was used is outdated and no longer supported." +
        " This is only available for the PDFreactor REST clients.")
public class InvalidClientFault extends WebserviceFault {

    /**
     * Built from other packages through FaultFactory.newInvalidClientFault.
     */
    InvalidClientFault(final String message) {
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
