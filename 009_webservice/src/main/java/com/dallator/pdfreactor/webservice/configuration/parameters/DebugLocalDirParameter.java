/*
 * Defines the debugLocalDir parameter as a directory path with no default, resolved through the
 * base class's getDirectoryPathValue.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.nio.file.Path;

@ServerParameter(name = "debugLocalDir")
public class DebugLocalDirParameter extends ConfigurationParameter<Path> {

	@Override
	protected Path getDefaultValue() {
		return null;
	}

	@Override
	public Path getValue() throws Exception {
		return getDirectoryPathValue();
	}

}
