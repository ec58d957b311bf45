package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

/**
 * <p>
 * Configuration parameter storing the path to the temporary document folder.
 * </p>
 */
@ServerParameter(name = "docTempDir")
public class TempFolderParam extends ConfigurationParameter<File> {

	@Override
	protected File getDefaultValue() {
		// No temporary folder is set by default.
		return null;
	}

	@Override
	public File getValue() throws Exception {
		return getPathValue();
	}

}
