/*
 * Defines overrideConfigMergeMode as DEEP or SHALLOW, defaulting to SHALLOW; configured text is
 * uppercased before Enum.valueOf, so "deep" selects DEEP and an unknown name throws
 * IllegalArgumentException.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "overrideConfigMergeMode")
public class OverrideConfigMergeModeParameter extends ConfigurationParameter<OverrideConfigMergeModeParameter.MergeMode> {
	public enum MergeMode {
		DEEP, SHALLOW;
	}
	
	@Override
	protected MergeMode getDefaultValue() {
		return MergeMode.SHALLOW;
	}

	@Override
	protected MergeMode getValue() throws Exception {
		return MergeMode.valueOf(MergeMode.class, getStringValueUpperCase());
	}

}
