/*
 * Base of the faults in this package. It is a JAX-RS WebApplicationException that also carries a
 * WebserviceResult, which JAXB marshals as the result element, and it reads its error ID from the
 * subclass's ErrorId annotation. Subclasses supply getFaultInfo for SOAP and toResponse for REST.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

public abstract class WebserviceFault extends WebApplicationException {
	protected static final String SOAP_FAULT_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";

	@XmlElement
	private WebserviceResult result;

	/**
	 * Builds the result from the message alone, with no conversion metadata or log.
	 */
	WebserviceFault(String message) {
		this(message, new WebserviceResult(message));
	}

	WebserviceFault(String message, WebserviceResult result) {
		super(message);
		this.result = result;
	}

	/**
	 * The no-argument form leaves result null and sets no message.
	 */
	WebserviceFault() {
	}

	public WebserviceResult getResult() {
		return this.result;
	}

	public String getErrorId() {
		// The annotation is looked up on the runtime class, so a subclass such as
		// ConversionAbortedFault reports its own ID. The method returns null when no ErrorId is
		// found.
		ErrorId errorId = getClass().getAnnotation(ErrorId.class);
		if (errorId != null) {
			return errorId.value();
		} else {
			return null;
		}
	}

	public abstract WebserviceResult getFaultInfo();

	public abstract Response toResponse(HttpHeaders headers);
}
