/*
 * Fault for a refused command that carries a message supplied by the caller. It is answered with
 * the forbidden response rather than a bad-request response, and its result doubles as the SOAP
 * fault info.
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

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.COMMAND_REJECTED)
public class CommandRejectedFault extends WebserviceFault {

	/**
	 * Shared message text for rejecting a command that is still running. It is public so callers
	 * can pass it to FaultFactory.newCommandRejectedFault.
	 */
	public static final String MESSAGE_COMMAND_ALREADY_RUNNING = "Command is already running.";

	CommandRejectedFault(String message) {
		super(message);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).forbidden(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

}
