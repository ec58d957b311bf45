/*
 * Reads threadPoolSize as an amount and accepts configured values from 1 to 1,000,000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter that stores how many threads should be allocated for the service thread pool.
 * </p>
 */
@ServerParameter(name = "threadPoolSize", unit = Unit.AMOUNT)
public class ThreadPoolSizeParam extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		// The default is twice the CPU count, capped at 16: 4 CPUs give 8, and 12 CPUs give 24,
		// cut to 16. The cap applies only to this default; an explicit setting may exceed it.
		return Math.min(ServiceContext.getCpuCount() * 2, 16);
	}

	@Override
	public Integer getValue() throws Exception {
		Integer value = Integer.parseInt(getStringValue());
		if (value <= 0) {
			throw new ConfigurationParameterException("Number must be positive integer.");
		}
		if (value > 1_000_000) {
			throw new ConfigurationParameterException("Number must be 1 Million or less.");
		}
		return value;
	}
}
