/*
 * Reports a configuration that failed validation, with HTTP status 400 and a caller-supplied
 * message. NoConfigurationFault extends it and inherits both the REST mapping in toResponse and
 * the SOAP fault info.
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
@ErrorId(value = "invalidConfiguration", status = 400)
@WSDLDocumentation("The supplied configuration was not valid for some reason. See the error message for details.")
public class InvalidConfigurationFault extends WebserviceFault {

    /**
     * Package-private, so this package's subclasses and FaultFactory can reach it; the message
     * goes to the base class unchanged.
     */
    InvalidConfigurationFault(final String message) {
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
