/*
 * Declares the hidden, secure managementServiceToken server parameter, read as a plain string
 * through getStringValue, with a null default value.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="managementServiceToken",hidden=true,secure=true)
public class ManagementServiceTokenParam extends ConfigurationParameter<String> {

	@Override
	protected String getDefaultValue() {
		return null;
	}
	
	@Override
	protected String getValue() throws Exception {
		return getStringValue();
	}

}
