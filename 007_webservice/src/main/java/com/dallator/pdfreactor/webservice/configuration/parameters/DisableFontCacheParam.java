package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * The parameter controlling whether the font cache should be disabled.
 * </p>
 */
@ServerParameter(name = "disableFontCache")
public class DisableFontCacheParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return false;
	}

	@Override
	public Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}

}
