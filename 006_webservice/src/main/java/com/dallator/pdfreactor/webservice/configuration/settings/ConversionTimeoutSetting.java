/*
 * Defines the unlogged integer option conversionTimeout, defaulting to 0; parseValue has no range
 * check, so any int that parseInt accepts, negatives included, is returned.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "conversionTimeout")
public class ConversionTimeoutSetting extends ConfigurationOption<Integer> {

	@Override
	protected Integer getDefault() {
		return 0;
	}

	@Override
	protected Integer parseValue() throws Exception {
		return Integer.parseInt(getRawValue());
	}
}
