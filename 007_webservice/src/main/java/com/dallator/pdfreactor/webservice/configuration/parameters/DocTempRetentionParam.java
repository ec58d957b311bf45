/*
 * Reads docTempRetentionPeriod in days as an Integer, default 5.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter storing the retention period of temporary documents.
 * </p>
 */
@ServerParameter(name = "docTempRetentionPeriod", unit = Unit.DAYS)
public class DocTempRetentionParam extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 5;
	}

	@Override
	protected Integer getValue() throws Exception {
		Integer integer = Integer.parseInt(getStringValue());
		// Only a lower bound applies: "0" or "-1" throw ConfigurationParameterException, while any
		// positive int up to Integer.MAX_VALUE is accepted. Text that is not a number fails
		// earlier, in parseInt.
		if (integer <= 0) {
			throw new ConfigurationParameterException("Number must be positive integer");
		}
		return integer;
	}
}
