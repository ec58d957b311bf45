/*
 * Loads the first ConfigurationProcessorPlugin found through ServiceLoader by way of PluginLoader;
 * initialize does nothing because no further setup is needed after loading.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorPlugin;

public class ConfigurationProcessorLoader extends PluginLoader<ConfigurationProcessorPlugin> {

	@Override
	public Class<ConfigurationProcessorPlugin> getPluginClass() {
		return ConfigurationProcessorPlugin.class;
	}

	@Override
	protected void initialize() {
		// no op
	}

}
