/*
 * Declares the hidden managementServiceUrl server parameter, whose value is turned into a URL by
 * getSimpleUrlValue, with a null default value.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

@ServerParameter(name="managementServiceUrl",hidden=true)
public class ManagementServiceUrlParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}
	
	@Override
	protected URL getValue() throws Exception {
		return getSimpleUrlValue();
	}

}
