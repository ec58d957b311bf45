/*
 * Base of every fault shown here. Each fault carries a WebserviceResult, which subclasses return
 * as SOAP fault info and pass into their REST response. The error ID comes from the subclass's
 * ErrorId annotation.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

/**
 * Parent class for all PDFreactor fault Exceptions.
 */
public abstract class WebserviceFault extends WebApplicationException {

	protected final static String SOAP_FAULT_NAMESPACE="http://webservice.pdfreactor.dallator.com/";
	
	@XmlElement
	private WebserviceResult result;
	
	public WebserviceFault(String message) {
		// Builds the result from the same message, so the exception message and the result agree.
		this(message, new WebserviceResult(message));
	}

	public WebserviceFault(String message, WebserviceResult result) {
		super(message);
		this.result = result;
	}
	
	/**
	 * The no-argument form leaves result null, so getResult and getFaultInfo return null for such
	 * instances.
	 */
	public WebserviceFault() {}

	public WebserviceResult getResult() {
		return this.result;
	}

	public abstract WebserviceResult getFaultInfo();
	
	public abstract Response toResponse(HttpHeaders headers);

	/**
	 * Return the ID of the exception
	 *
	 * @return error ID
	 */
	public String getErrorId() {
		// getClass gives the runtime subclass, so NoConfigurationFault reports "noConfiguration"
		// rather than its parent's ID; since ErrorId is not marked inherited, a subclass without
		// its own annotation yields null.
		ErrorId errorId = this.getClass().getAnnotation(ErrorId.class);
		if (errorId != null)
			return errorId.value();
		return null;
	}
}
