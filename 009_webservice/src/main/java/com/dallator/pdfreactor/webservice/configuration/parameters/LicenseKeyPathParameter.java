/*
 * Defines licenseKeyPath as a Path with no default, resolved by the base class's getPathValue with
 * the arguments true and false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.nio.file.Path;

@ServerParameter(name = "licenseKeyPath", hidden = false)
public class LicenseKeyPathParameter extends ConfigurationParameter<Path> {
	@Override
	protected Path getDefaultValue() {
		return null;
	}

	@Override
	protected Path getValue() throws Exception {
		return getPathValue(true, false);
	}

}
