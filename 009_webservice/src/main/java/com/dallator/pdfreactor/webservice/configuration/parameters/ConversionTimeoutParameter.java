/*
 * Defines conversionTimeout in seconds with a default of 0; configured text is parsed by
 * Integer.parseInt, which throws on non-numeric input.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name = "conversionTimeout", unit = Unit.SECONDS)
public class ConversionTimeoutParameter extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 0;
	}

	@Override
	protected Integer getValue() throws Exception {
		return Integer.parseInt(getStringValue());
	}

}
