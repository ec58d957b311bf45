/*
 * Defines the unlogged string option docTempDir with a null default; a configured value is passed
 * through the getRawAbsolutePath helper of ConfigurationOption rather than used as raw text.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "docTempDir")
public class DocTempDirSetting extends ConfigurationOption<String> {

    @Override
	protected String getDefault() {
        return null;
	}

    @Override
	public String parseValue() throws Exception {
        return getRawAbsolutePath();
	}
}
