/*
 * Supplies the parameter named managementConsoleToken, annotated hidden and secure, with no
 * default value; its value is read through the inherited plain string lookup.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * ManagementConsoleTokenParam fetches the Management Console token.
 */
@ServerParameter(name = "managementConsoleToken", hidden = true, secure = true)
public class ManagementConsoleTokenParam extends ConfigurationParameter<String> {

	@Override
	protected String getDefaultValue() {
		// Null default, so nothing is supplied when the setting is absent.
		return null;
	}
	
	@Override
	protected String getValue() throws Exception {
		return getStringValue();
	}
}
