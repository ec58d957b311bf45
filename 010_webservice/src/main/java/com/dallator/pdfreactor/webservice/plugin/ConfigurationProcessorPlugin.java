/*
 * Declares a plugin that returns a filtered webservice configuration and can reject a
 * configuration by throwing from validate.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

public interface ConfigurationProcessorPlugin {
	public WebserviceData.WebserviceConfiguration filter(WebserviceData.WebserviceConfiguration configuration);

	public void validate(WebserviceData.WebserviceConfiguration configuration) throws Exception;
}
