/*
 * Declares the adminKeyPath server parameter as a File with no default, and exposes the file name
 * adminkey.txt as a public constant for code that looks up the key file.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

/**
 * <p>
 * Configuration parameter storing the path to the admin key.
 * </p>
 */
@ServerParameter(name = "adminKeyPath")
public class AdminKeyPathParam extends ConfigurationParameter<File> {

	public static final String FILENAME = "adminkey.txt";

	@Override
	protected File getDefaultValue() {
		return null;
	}

	@Override
	public File getValue() throws Exception {
		return getPathValue();
	}
}
