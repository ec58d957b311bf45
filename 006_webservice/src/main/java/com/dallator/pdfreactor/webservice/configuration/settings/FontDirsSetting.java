/*
 * Defines the unlogged list option fontDirs, null rather than empty by default; a configured value
 * is turned into a list of strings by the splitPathList helper of ConfigurationOption.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

import java.util.List;

@ConfigProperty(name = "fontDirs")
public class FontDirsSetting extends ConfigurationOption<List<String>> {

    @Override
	protected List<String> getDefault() {
        return null;
	}

    @Override
	protected List<String> parseValue() throws Exception {
		return splitPathList();
	}
}
