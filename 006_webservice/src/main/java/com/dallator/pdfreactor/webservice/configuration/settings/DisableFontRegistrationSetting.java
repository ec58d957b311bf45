/*
 * Defines the boolean option disableFontRegistration, false by default and not logged; only a
 * case-insensitive "true" sets it, because Boolean.parseBoolean maps every other text to false.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "disableFontRegistration")
public class DisableFontRegistrationSetting extends ConfigurationOption<Boolean> {

    @Override
	protected Boolean getDefault() {
		return false;
	}

    @Override
	public Boolean parseValue() throws Exception {
        return Boolean.parseBoolean(getRawValue());
	}
}
