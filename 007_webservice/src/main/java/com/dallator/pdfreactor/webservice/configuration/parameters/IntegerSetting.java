/*
 * Reads assetPackageFiles as an amount, default 1000. getValue only parses the string with
 * Integer.parseInt, so zero and negative counts are accepted and non-numeric text throws
 * NumberFormatException.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * <p>
 * A configuration parameter storing the number of asset package files.
 * </p>
 */
@ServerParameter(name = "assetPackageFiles", unit = Unit.AMOUNT)
public class IntegerSetting extends ConfigurationParameter<Integer> {

	@Override
	protected Integer getDefaultValue() {
		return 1000;
	}

	@Override
	protected Integer getValue() throws Exception {
		return Integer.parseInt(getStringValue());
	}

}
