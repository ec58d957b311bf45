/*
 * Defines the unlogged enum option serverLogMode with the modes BULK, LIVE and OFF, defaulting to
 * BULK.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "serverLogMode")
public class ServerLogModeSetting extends ConfigurationOption<ServerLogModeSetting.Mode> {

	public enum Mode {
		BULK, LIVE, OFF
	}

    @Override
	protected Mode getDefault() {
		return Mode.BULK;
	}

    @Override
	protected Mode parseValue() throws Exception {
		// Upper-casing lets "live" match LIVE; an unknown name throws IllegalArgumentException
		// from Enum.valueOf, which is not wrapped here.
		return Enum.valueOf(Mode.class, getRawUpperCase());
	}
}
