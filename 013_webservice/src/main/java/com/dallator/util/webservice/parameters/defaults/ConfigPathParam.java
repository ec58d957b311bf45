/*
 * Declares the configPath server parameter, flagged preInit, whose value is read as a file path
 * through getPathValue, with a null default.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

@ServerParameter(name="configPath",preInit=true)
public class ConfigPathParam extends ConfigurationParameter<File> {

	@Override
	protected File getDefaultValue() {
		return null;
	}
	
	@Override
	protected File getValue() throws Exception {
		return getPathValue();
	}

}
