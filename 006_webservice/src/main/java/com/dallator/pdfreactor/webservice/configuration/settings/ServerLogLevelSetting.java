/*
 * Defines the logged option serverLogLevel as a java.util.logging Level, defaulting to Level.ALL.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

import java.util.logging.Level;

@ConfigProperty(name = "serverLogLevel", logged = true)
public class ServerLogLevelSetting extends ConfigurationOption<Level> {

    @Override
	protected Level getDefault() {
		return Level.ALL;
	}

    @Override
	protected Level parseValue() throws Exception {
        try {
			// Upper-casing lets "warning" match WARNING; Level.parse also accepts numbers such as
			// "800", and any parse failure is rethrown as InvalidValueException.
			return Level.parse(getRawUpperCase());
        } catch (Exception e) {
            throw new InvalidValueException("Unparsable string");
        }
	}

}
