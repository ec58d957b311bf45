/*
 * Defines the callbackTimeout parameter in milliseconds, defaulting to 30,000, i.e. 30 seconds;
 * configured text is parsed with Integer.parseInt, so non-numeric text throws
 * NumberFormatException.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name = "callbackTimeout", unit = Unit.MILLISECONDS)
public class CallbackTimeoutParameter extends ConfigurationParameter<Integer> {

	private static final int DEFAULT_TIMEOUT = 30_000;
	
	@Override
	protected Integer getDefaultValue() {
		return DEFAULT_TIMEOUT;
	}

	@Override
	protected Integer getValue() throws Exception {
		return Integer.parseInt(getStringValue());
	}

}
