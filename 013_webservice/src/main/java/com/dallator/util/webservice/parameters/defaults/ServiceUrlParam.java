/*
 * Declares the hidden serviceUrl server parameter, read as a string and parsed into a URL, with a
 * null default value.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

@ServerParameter(name="serviceUrl",hidden=true)
public class ServiceUrlParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}
	
	@Override
	protected URL getValue() throws Exception {
		// A string that is not a valid URL makes the URL constructor throw MalformedURLException,
		// which leaves getValue.
		return new URL( getStringValue() );
	}

}
