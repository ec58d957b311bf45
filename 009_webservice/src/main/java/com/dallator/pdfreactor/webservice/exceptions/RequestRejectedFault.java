/*
 * Refuses a request with HTTP status 403 and a caller-supplied message, without a WSDL description
 * annotation. The same result object goes to SOAP callers through getFaultInfo and to REST callers
 * through toResponse.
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

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(value = "requestRejected", status = 403)
public class RequestRejectedFault extends WebserviceFault {

    RequestRejectedFault(final String message) {
        super(message);
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseCreator.create(headers).error(this, getResult());
    }
}
