/*
 * Fault raised when a command is rejected. The REST response is built as 403 Forbidden from the
 * request headers and the inherited result. For SOAP, the same result serves as the fault info.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorCodes.COMMAND_REJECTED)
public class CommandRejectedFault extends WebserviceFault {
    
    /**
     * Message text for a command that is already running.
     */
    public final static String MESSAGE_COMMAND_ALREADY_RUNNING = "Command is already running."; 
    
    /**
     * The constructor is package-private, so code outside this package creates the fault through
     * FaultFactory.
     */
    CommandRejectedFault(String message) {
        super(message);
    }

    @Override
    public Response toResponse(HttpHeaders httpHeaders) {
        return ResponseBuilders.forHeaders(httpHeaders).forbidden(this, getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }
    
}
