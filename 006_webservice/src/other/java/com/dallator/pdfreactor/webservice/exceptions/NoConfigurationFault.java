/*
 * Subclass of InvalidConfigurationFault for a request with no configuration at all; it is reported
 * as a bad request under its own error ID.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@ErrorId("noConfiguration")
public class NoConfigurationFault extends InvalidConfigurationFault {
	public NoConfigurationFault() {
		super("No configuration was provided");
	}
}
