/*
 * Defines the unlogged integer option docTempRetentionPeriod, defaulting to 5, which must be
 * positive.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "docTempRetentionPeriod")
public class DocTempRetentionPeriodSetting extends ConfigurationOption<Integer> {

    @Override
	protected Integer getDefault() {
		return 5;
	}

    @Override
	protected Integer parseValue() throws Exception {
		Integer duration = Integer.parseInt(getRawValue());
		// Unlike cleanupInterval there is no upper bound: anything from 1 to Integer.MAX_VALUE is
		// accepted.
		if (duration <= 0) {
			throw new InvalidValueException("Number must be positive integer");
		}
		return duration;
	}
}
