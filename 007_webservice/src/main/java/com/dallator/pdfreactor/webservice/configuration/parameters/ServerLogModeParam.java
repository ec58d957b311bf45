/*
 * Reads serverLogMode as one of the LogMode constants, defaulting to BULK.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter that stores the log mode. 
 * </p>
 */
@ServerParameter(name = "serverLogMode")
public class ServerLogModeParam extends ConfigurationParameter<ServerLogModeParam.LogMode> {

	public enum LogMode{
		BULK, LIVE, OFF
	}


	@Override
	protected LogMode getDefaultValue() {
		return LogMode.BULK;
	}

	@Override
	protected LogMode getValue() throws Exception {
		// Upper-casing makes "live" match LIVE. A name outside BULK, LIVE and OFF makes
		// Enum.valueOf throw IllegalArgumentException.
		return LogMode.valueOf(LogMode.class, getStringValueUpperCase());
	}
}
