package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

/**
 * Interface for defining a plugin for dynamic configuration filtering and validation.
 */
public interface ConfigurationProcessorPlugin extends Plugin {

	/**
	 * @param configuration
	 *            the configuration to filter
	 * @return the filtered configuration
	 */
	WebserviceData.WebserviceConfiguration filter(WebserviceData.WebserviceConfiguration configuration);

	/**
	 * @param configuration
	 *            the configuration to validate
	 * @throws Exception
	 */
	void validate(WebserviceData.WebserviceConfiguration configuration) throws Exception;
}
