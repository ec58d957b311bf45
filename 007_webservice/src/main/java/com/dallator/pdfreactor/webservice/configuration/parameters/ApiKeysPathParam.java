/*
 * Declares apiKeysPath as a File with no default, resolved by the inherited getPathValue, and
 * exposes apikeys.json as the key file name through the public FILENAME field.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

/**
 * <p>
 * Configuration parameter storing the path to the API keys.
 * </p>
 */
@ServerParameter(name = "apiKeysPath")
public class ApiKeysPathParam extends ConfigurationParameter<File> {

	public static String FILENAME = "apikeys.json";

	@Override
	protected File getDefaultValue() {
		return null;
	}

	@Override
	public File getValue() throws Exception {
		return getPathValue();
	}
}
