/*
 * Reads conversionCacheSize as an amount, default 100, and accepts configured values from 1 to
 * 1,000,000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter that stores the maximum number of conversions stored in the cache.
 * </p>
 */
@ServerParameter(name = "conversionCacheSize", hidden = false, unit = Unit.AMOUNT)
public class MaxCachedTasksParam extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 100;
	}

	@Override
	public Integer getValue() throws Exception {
		// "0" fails the first check, "2000000" fails the second, and "250" is returned. A
		// non-numeric string fails here in parseInt with NumberFormatException.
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
