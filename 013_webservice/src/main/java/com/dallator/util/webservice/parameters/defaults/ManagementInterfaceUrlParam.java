/*
 * Supplies the managementInterfaceUrl parameter as a URL with no default, building the URL
 * directly from the raw string value.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

/**
 * ManagementInterfaceUrlParam fetches the Management Interface URL.
 */
@ServerParameter(name = "managementInterfaceUrl", hidden = true)
public class ManagementInterfaceUrlParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}
	
	@Override
	protected URL getValue() throws Exception {
		// Text that is not a valid URL makes the URL constructor throw MalformedURLException,
		// which leaves this method through its throws Exception clause.
		return new URL(getStringValue());
	}
}
