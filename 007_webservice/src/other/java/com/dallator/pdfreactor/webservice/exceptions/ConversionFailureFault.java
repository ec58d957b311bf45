/*
 * Wraps an unexpected exception from a conversion. The client sees only a generic message that
 * points to the server log, while the constructor writes the wrapped exception's full stack trace
 * to the service logger at severe level. REST callers get the internalServerError response.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.CONVERSION_FAILURE)
public class ConversionFailureFault extends WebserviceFault {
	/**
	 * The cause is kept here and not passed to super, so getCause on this fault does not return
	 * it.
	 */
	private final Exception originalException;

	ConversionFailureFault(Exception originalException) {
		super("Error during conversion. Please see the server log for details.");
		this.originalException = originalException;

		// The stack trace is rendered into one string so that it lands in a single log record.
		// This step requires a non-null originalException.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		getOriginalException().printStackTrace(printWriter);
		WebserviceRuntime.getLogger2().severe(stringWriter.toString());
	}

	public Exception getOriginalException() {
		return this.originalException;
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).internalServerError(this, getResult());
	}
}
