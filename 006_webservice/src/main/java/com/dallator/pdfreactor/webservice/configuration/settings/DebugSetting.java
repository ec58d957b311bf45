/*
 * Defines the logged boolean option debug, defaulting to false; Boolean.parseBoolean gives true
 * only for "true" in any letter case, so "yes" or "1" give false.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "debug", logged = true)
public class DebugSetting extends ConfigurationOption<Boolean> {

    @Override
	protected Boolean getDefault() {
		return false;
	}

    @Override
	protected Boolean parseValue() throws Exception {
        return Boolean.parseBoolean(getRawValue());
	}
}
