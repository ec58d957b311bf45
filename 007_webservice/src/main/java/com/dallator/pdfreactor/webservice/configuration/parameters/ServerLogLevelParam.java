/*
 * Reads serverLogLevel as a java.util.logging Level, defaulting to Level.ALL.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.logging.Level;

/**
 * <p>
 * A configuration parameter storing the server log level.
 * </p>
 */
@ServerParameter(name = "serverLogLevel", hidden = false)
public class ServerLogLevelParam extends ConfigurationParameter<Level> {

	@Override
	protected Level getDefaultValue() {
		return Level.ALL;
	}

	@Override
	protected Level getValue() throws Exception {
		// The value is upper-cased first, so "info" parses as INFO; Level.parse also takes numbers
		// such as "800". Every failure becomes a ConfigurationParameterException with a fixed
		// message and without the original cause.
		try {
			return Level.parse(getStringValueUpperCase());
		} catch (Exception e) {
			throw new ConfigurationParameterException("Unparsable string");
		}
	}
}
