/*
 * Signals that asynchronous conversions are not offered, as a fault with HTTP status 503 and a
 * fixed message. REST callers get the fault's result through toResponse and SOAP callers get it
 * through getFaultInfo, so both protocols report the same content.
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
@ErrorId(value = "asyncUnavailable", status = 503)
@WSDLDocumentation("Asynchronous conversions are not available in this PDFreactor Web Service.")
public class AsyncUnavailableFault extends WebserviceFault {

    /**
     * Package-private and argument-free, so code outside this package obtains it through
     * FaultFactory.newAsyncUnavailableFault; the message repeats the WSDL description text.
     */
    AsyncUnavailableFault() {
        super("Asynchronous conversions are not available in this PDFreactor Web Service.");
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
