/*
 * Fault for unexpected errors during conversion. Clients receive only a fixed generic message. The
 * wrapped exception's stack trace is logged at SEVERE level as soon as the fault is constructed,
 * and the fault maps to an internal-server-error REST response.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.support.ResponseHeaders;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId("conversionFailure")
public class ConversionFailureFault extends WebserviceFault {

	private final Exception originalException;

	public ConversionFailureFault(Exception originalException) {
		// The message seen by callers never includes the original exception's text; the details go
		// only to the server log.
		super("Error during conversion. Please see the server log for details.");
		this.originalException = originalException;

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// Logging happens in the constructor, so each instance writes one log entry even if it is
		// never thrown; a null originalException throws a NullPointerException here.
		getOriginalException().printStackTrace(printWriter);
		ServiceContext.getInstance().getLogger().severe(writer.toString());
	}

	public Exception getOriginalException() {
		return originalException;
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseHeaders.restResponseFactory(headers).internalServerError(this, getResult());
	}
}
