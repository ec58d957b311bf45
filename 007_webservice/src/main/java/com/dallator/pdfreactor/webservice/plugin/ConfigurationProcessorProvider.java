/*
 * Provider contract with two steps on a WebserviceConfiguration: validate may throw any exception,
 * and filter returns a configuration, which need not be the same object it was given.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.util.webservice.plugins.Provider;

@Provider
public interface ConfigurationProcessorProvider {
	void validate(WebserviceData.WebserviceConfiguration configuration) throws Exception;
	WebserviceData.WebserviceConfiguration filter(WebserviceData.WebserviceConfiguration configuration);
}
