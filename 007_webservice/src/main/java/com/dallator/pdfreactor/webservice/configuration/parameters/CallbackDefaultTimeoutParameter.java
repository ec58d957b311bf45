/*
 * Reads callbackTimeout, declared in seconds, as an Integer. When it is unset, the default is
 * DEFAULT_TIMEOUT, 30000, returned unchanged.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter storing the default callback timeout time.
 * </p>
 */
@ServerParameter(name = "callbackTimeout", unit = Unit.SECONDS)
public class CallbackDefaultTimeoutParameter extends ConfigurationParameter<Integer> {

	private static final int DEFAULT_TIMEOUT = 30000;


	@Override
	protected Integer getDefaultValue() {
		return DEFAULT_TIMEOUT;
	}

	@Override
	protected Integer getValue() throws Exception {
		// There is no range check: zero or negative numbers pass, while a null or non-numeric
		// string makes parseInt throw NumberFormatException.
		return Integer.parseInt(getStringValue());
	}
}
