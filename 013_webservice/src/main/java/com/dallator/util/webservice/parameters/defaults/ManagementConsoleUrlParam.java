/*
 * Supplies the managementConsoleUrl parameter as a URL with no default, taking its value from the
 * inherited simple URL lookup rather than building a URL from the raw string itself.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

/**
 * ManagementConsoleUrlParam fetches the Management Console URL.
 */
@ServerParameter(name = "managementConsoleUrl", hidden = true)
public class ManagementConsoleUrlParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}
	
	@Override
	protected URL getValue() throws Exception {
		return getSimpleUrlValue();
	}
}
