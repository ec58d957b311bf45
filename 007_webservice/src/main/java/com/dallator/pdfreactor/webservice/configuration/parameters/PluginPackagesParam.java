/*
 * Reads pluginBasePackages as a list of package names and appends DEFAULT_PLUGIN_PACKAGE both to
 * the default and to any configured list, so the built-in package is always present.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Configuration parameter that holds the list of packages that should be scanned for plugins.
 * </p>
 */
@ServerParameter(name = "pluginBasePackages", hidden = true)
public class PluginPackagesParam extends ConfigurationParameter<List<String>> {

	private static final String DEFAULT_PLUGIN_PACKAGE = "com.dallator.pdfreactor.webservice.plugin";


	@Override
	protected List<String> getDefaultValue() {
		return withDefaultPackage(null);
	}

	@Override
	protected List<String> getValue() throws Exception {
		return withDefaultPackage(getStringValueAsList());
	}


	/**
	 * Adds to the end of the list it is given, not to a copy, so a configured "a.b" yields ["a.b",
	 * DEFAULT_PLUGIN_PACKAGE]. Duplicates are not removed: listing the default package explicitly
	 * puts it in twice.
	 */
	private List<String> withDefaultPackage(List<String> packages) {
		if (packages == null) {
			packages = new LinkedList<String>();
		}
		packages.add(DEFAULT_PLUGIN_PACKAGE);
		return packages;
	}
}
