package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.util.webservice.exceptions.ErrorId;

import javax.xml.ws.WebFault;

/**
 * Fault for a request in which no configuration was provided.
 */
@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@ErrorId(ErrorIds.NO_CONFIGURATION)
public class NoConfigurationFault extends InvalidConfigurationFault {

	/**
	 * Inherits the 400 response and fault info, but its own ErrorId annotation gives a distinct
	 * error ID.
	 */
	NoConfigurationFault() {
		super("No configuration was provided");
	}

}
