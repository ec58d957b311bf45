/*
 * Reads apiKeys as a list of strings, drops null and empty entries while keeping the order of the
 * rest, and rejects a setting that leaves no key.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Configuration parameter that holds the list of API Keys.
 * </p>
 */
@ServerParameter(name = "apiKeys")
public class ApiKeysParam extends ConfigurationParameter<List<String>> {

	@Override
	protected List<String> getDefaultValue() {
		return null;
	}

	@Override
	protected List<String> getValue() throws Exception {
		List<String> unfiltered = getStringValueAsList();
		List<String> keys = new LinkedList<String>();
		if (unfiltered != null) {
			for (String key : unfiltered) {
				if (key != null && key.length() > 0) {
					keys.add(key);
				}
			}
		}
		// For example, ["", "k1", null] becomes ["k1"]. An absent list, or one holding only
		// blanks, ends here with IllegalArgumentException.
		if (keys.size() == 0) {
			throw new IllegalArgumentException("API keys must have content");
		}
		return keys;
	}
}
