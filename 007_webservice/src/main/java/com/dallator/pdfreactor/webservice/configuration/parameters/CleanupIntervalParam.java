/*
 * Reads cleanupInterval in days as an Integer, default 5, and accepts only values from 1 to
 * 1,000,000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter storing the cleanup interval.
 * </p>
 */
@ServerParameter(name = "cleanupInterval", hidden = false, unit = Unit.DAYS)
public class CleanupIntervalParam extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 5;
	}

	@Override
	protected Integer getValue() throws Exception {
		// parseInt throws NumberFormatException for text like "5d". The checks below then reject
		// "0" and "-3" as not positive and "1000001" as too large, while "1000000" passes.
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
