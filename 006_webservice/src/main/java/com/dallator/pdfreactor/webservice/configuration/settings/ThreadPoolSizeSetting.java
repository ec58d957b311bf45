/*
 * Defines the unlogged integer option threadPoolSize; configured values must be 1 through
 * 1,000,000, otherwise InvalidValueException is thrown.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "threadPoolSize")
public class ThreadPoolSizeSetting extends ConfigurationOption<Integer> {

    @Override
	protected Integer getDefault() {
		// Twice the CPU count reported by ServiceContext, capped at 16: 4 CPUs give 8, while 12
		// CPUs give min(24, 16) = 16.
		return Math.min(ServiceContext.getCpuCount()*2, 16);
	}

    @Override
	public Integer parseValue() throws Exception {
		Integer size = Integer.parseInt(getRawValue());
		if (size <= 0) {
			throw new InvalidValueException("Number must be positive integer.");
		} else if (size > 1000000) {
			throw new InvalidValueException("Number must be 1 Million or less.");
		}
		return size;
	}
}
