/*
 * Reads conversionTimeout in seconds as an Integer, default 0. getValue only runs
 * Integer.parseInt, so negative values pass unchecked and non-numeric text throws
 * NumberFormatException.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter storing the timeout of conversions.
 * </p>
 */
@ServerParameter(name = "conversionTimeout", unit = Unit.SECONDS)
public class TimeLimitParam extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 0;
	}

	@Override
	protected Integer getValue() throws Exception {
		return Integer.parseInt(getStringValue());
	}

}
