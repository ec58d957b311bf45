/*
 * Defines systemdLogLevel, limited to SEVERE, WARNING, CONFIG and INFO with CONFIG as default;
 * configured text is uppercased and matched by Enum.valueOf, so "info" gives INFO while a name
 * outside these four, e.g. FINE, throws.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="systemdLogLevel")
public class SystemdLogLevelParameter extends ConfigurationParameter<SystemdLogLevelParameter.SystemdLogLevel> {
	public enum SystemdLogLevel {
		SEVERE, WARNING, CONFIG, INFO;
	}
	
	@Override
	protected SystemdLogLevel getDefaultValue() {
		return SystemdLogLevel.CONFIG;
	}

	@Override
	protected SystemdLogLevel getValue() throws Exception {
		return SystemdLogLevel.valueOf(SystemdLogLevel.class, getStringValueUpperCase());
	}
		
}
