/*
 * Defines the logged integer option cleanupInterval, defaulting to 5; parseValue accepts 1 through
 * 1,000,000, so "0" or "1000001" raises InvalidValueException.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "cleanupInterval", logged = true)
public class CleanupIntervalSetting extends ConfigurationOption<Integer> {

    @Override
	protected Integer getDefault() {
		return 5;
	}

    @Override
	protected Integer parseValue() throws Exception {
		// Non-numeric text such as "5m" fails here with NumberFormatException, before the range
		// checks run.
		Integer interval = Integer.parseInt(getRawValue());
		if (interval <= 0) {
			throw new InvalidValueException("Number must be positive integer.");
		} else if (interval > 1000000) {
            throw new InvalidValueException("Number must be 1 Million or less.");
        }
		return interval;
	}
}
