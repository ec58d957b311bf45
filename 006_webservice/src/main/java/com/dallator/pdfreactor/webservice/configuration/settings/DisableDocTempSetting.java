/*
 * Defines the unlogged boolean option disableDocTemp, defaulting to false; the raw value counts as
 * true only when it equals "true" ignoring case, and any other text yields false.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "disableDocTemp")
public class DisableDocTempSetting extends ConfigurationOption<Boolean> {

    @Override
	protected Boolean getDefault() {
		return false;
	}

    @Override
	public Boolean parseValue() throws Exception {
        return Boolean.parseBoolean(getRawValue());
	}
}
