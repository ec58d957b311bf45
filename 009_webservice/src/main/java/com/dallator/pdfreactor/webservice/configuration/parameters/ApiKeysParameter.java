/*
 * Defines the apiKeys parameter, read as a list of strings, and on init turns that list into an
 * ApiKeySet whose keys carry no values.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.configuration.ApiKeySet;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.List;

@ServerParameter(name = "apiKeys")
public class ApiKeysParameter extends ConfigurationParameter<List<String>> {
	private ApiKeySet apiKeys = null;
	
	@Override
	protected List<String> getDefaultValue() {
		return null;
	}

	@Override
	protected List<String> getValue() throws Exception {
		return getStringValueAsList();
	}

	public void onInit() throws Exception {
		// A null list leaves apiKeys null; otherwise addKey skips empty entries, so a list without
		// any usable key ends in the exception below.
		List<String> list = valueAsList();
		if (list != null) { 
			apiKeys = new ApiKeySet();

			for(String key : list) {
				apiKeys.addKey(key, null);
			}

			if (apiKeys == null || apiKeys.isEmpty()) {
				throw new IllegalArgumentException("No API keys found in string '" + getStringValue() + "'");
			}
		}
	}
	

	public ApiKeySet getApiKeys() {
		return apiKeys;
	}

}
