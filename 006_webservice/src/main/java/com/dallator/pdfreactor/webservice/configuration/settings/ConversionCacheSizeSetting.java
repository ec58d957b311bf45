/*
 * Defines the logged integer option conversionCacheSize, defaulting to 100; parseValue accepts
 * only 1 through 1,000,000, so "1000000" passes and "1000001" raises InvalidValueException.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "conversionCacheSize", logged = true)
public class ConversionCacheSizeSetting extends ConfigurationOption<Integer> {

    @Override
	protected Integer getDefault() {
		return 100;
	}

    @Override
	public Integer parseValue() throws Exception {
		// Text that is not a decimal int, such as "1e3", throws NumberFormatException from
		// parseInt instead.
		Integer size = Integer.parseInt(getRawValue());
		if (size <= 0) {
			throw new InvalidValueException("Number must be positive integer.");
		} else if (size > 1000000) {
            throw new InvalidValueException("Number must be 1 Million or less.");
        }
		return size;
	}
}
