/*
 * Defines fontDirs as a list of File entries parsed by the base class from the configured string,
 * with null as the default when unset.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.util.List;

@ServerParameter(name = "fontDirs")
public class FontDirsParameter extends ConfigurationParameter<List<File>> {
	@Override
	protected List<File> getDefaultValue() {
		return null;
	}

	@Override
	protected List<File> getValue() throws Exception {
		return getStringValueAsPathList();
	}

}
