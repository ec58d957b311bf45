/*
 * Defines conversionCacheSize as a count with default 100, accepting only integers from 1 to
 * 1,000,000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name = "conversionCacheSize", hidden = false, unit = Unit.AMOUNT)
public class ConversionCacheSizeParameter extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 100;
	}

	@Override
	public Integer getValue() throws Exception {
		Integer value = Integer.parseInt(getStringValue());
		// Zero, negative values and values above one million are rejected, e.g. 0 fails as not
		// positive while 1000000 is still accepted.
		if (value <= 0) {
			throw new ConfigurationParameterException("Number must be positive integer.");
		} else if (value > 1000000) {
			throw new ConfigurationParameterException("Number must be 1 Million or less.");
		}
		return value;
	}
	
}
