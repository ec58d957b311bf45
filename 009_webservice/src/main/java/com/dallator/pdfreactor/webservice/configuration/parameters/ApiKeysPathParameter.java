/*
 * Defines the apiKeysPath parameter, a file path defaulting to the name apikeys.json, and on init
 * loads that file as a flat JSON object mapping each key to its value, building an ApiKeySet from
 * it.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.webservice.configuration.ApiKeySet;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Map;

@ServerParameter(name = "apiKeysPath")
public class ApiKeysPathParameter extends ConfigurationParameter<Path> {
	private static String defaultFileName = "apikeys.json";
	private ApiKeySet apiKeys = null;
	
	@Override
	protected Path getDefaultValue() {
		return null;
	}

	@Override
	public Path getValue() throws Exception {
		return getFilePathValue(defaultFileName);
	}

	public void onInit() throws Exception {
		Path path = valueAsPath();
		if (path != null) { 
			apiKeys = new ApiKeySet();

			File file = path.toFile();
			// Jackson maps the JSON object to string pairs, e.g. {"k1":"v1"} gives key k1 with
			// value v1; a nested object as a value makes readValue throw.
			Map<String,String> config = new ObjectMapper().readValue(new FileInputStream(file), new TypeReference<Map<String, String>>() {});

			if (config != null && config.size() > 0) {
				for(Map.Entry<String, String> entry : config.entrySet()) {
					apiKeys.addKey(entry.getKey(), entry.getValue());
				}
			}

			// An empty object, or one holding only empty keys, leaves the set empty and fails
			// initialization with the file path in the message.
			if (apiKeys == null || apiKeys.isEmpty()) {
				throw new IllegalArgumentException("No API keys found in file '" + path.toString() + "'");
			}
		}
	}

	public ApiKeySet getApiKeys() {
		return apiKeys;
	}
}
