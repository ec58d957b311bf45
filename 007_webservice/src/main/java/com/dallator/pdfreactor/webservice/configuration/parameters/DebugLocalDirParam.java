package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

/**
 * <p>
 * Configuration parameter storing the path to the debug folder.
 * </p>
 */
@ServerParameter(name = "debugLocalDir")
public class DebugLocalDirParam extends ConfigurationParameter<File> {

	@Override
	protected File getDefaultValue() {
		// Without a configured value there is no debug folder.
		return null;
	}

	@Override
	public File getValue() throws Exception {
		return getPathValue();
	}
}
