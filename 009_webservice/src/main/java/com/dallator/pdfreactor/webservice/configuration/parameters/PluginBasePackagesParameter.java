/*
 * Defines the hidden pluginBasePackages parameter as a list of package names that always ends with
 * the built-in plugin package, whether or not a value is configured.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.LinkedList;
import java.util.List;

@ServerParameter(name = "pluginBasePackages", hidden = true)
public class PluginBasePackagesParameter extends ConfigurationParameter<List<String>> {

	private static final String defaultPackage = "com.dallator.pdfreactor.webservice.plugin";
	
	@Override
	protected List<String> getDefaultValue() {
		return addDefaultPackage(null);
	}

	@Override
	protected List<String> getValue() throws Exception {
		return addDefaultPackage(getStringValueAsList());
	}
	
	private List<String> addDefaultPackage(List<String> packages) {
		if (packages == null) {
			packages = new LinkedList<>();
		}
		// The built-in package goes last, e.g. configured a,b yields a, b, then the built-in one;
		// the default yields only the built-in package.
		packages.add(defaultPackage);
		return packages;
	}
}
