/*
 * Defines the logged string option licenseKeyPath with a null default; a configured value is
 * resolved through the getRawAbsolutePath helper of ConfigurationOption.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "licenseKeyPath", logged = true)
public class LicenseKeyPathSetting extends ConfigurationOption<String> {

    @Override
	protected String getDefault() {
		return null;
	}

    @Override
	protected String parseValue() throws Exception {
        return getRawAbsolutePath();

	}
}
