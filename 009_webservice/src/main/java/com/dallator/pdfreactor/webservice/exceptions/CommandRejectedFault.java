/*
 * Refuses a command with HTTP status 403 and a caller-chosen message, and has no WSDL description
 * annotation. REST and SOAP callers receive the same result through toResponse and getFaultInfo.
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
@ErrorId(value = "commandRejected", status = 403)
public class CommandRejectedFault extends WebserviceFault {

    /**
     * Ready-made message for refusing a command while the same one is in progress; pass it to
     * FaultFactory.newCommandRejectedFault.
     */
    public static final String MESSAGE_COMMAND_ALREADY_RUNNING = "Command is already running.";

    CommandRejectedFault(final String message) {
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
