/*
 * Defines serverLogMode as BULK, LIVE or OFF with BULK as default; configured text is uppercased
 * and matched by Enum.valueOf, so "live" gives LIVE and any other name throws.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "serverLogMode")
public class ServerLogModeParameter extends ConfigurationParameter<ServerLogModeParameter.ServerLogMode> {
	public enum ServerLogMode {
		BULK, LIVE, OFF;
	}
	
	@Override
	protected ServerLogMode getDefaultValue() {
		return ServerLogMode.BULK;
	}

	@Override
	protected ServerLogMode getValue() throws Exception {
		return ServerLogMode.valueOf(ServerLogMode.class, getStringValueUpperCase());
	}
	
}
