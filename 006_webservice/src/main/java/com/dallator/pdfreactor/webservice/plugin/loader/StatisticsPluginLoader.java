/*
 * Binds the generic loader to StatisticsPlugin, so getPlugin returns the first provider
 * ServiceLoader finds or null, and the empty initPlugin leaves that instance unchanged.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.plugin.StatisticsPlugin;

public class StatisticsPluginLoader extends PluginLoader<StatisticsPlugin> {

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#getPluginClass()
	 */
	@Override
	public Class<StatisticsPlugin> getPluginClass() {
		return StatisticsPlugin.class;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#initPlugin()
	 */
	@Override
	protected void initPlugin() {
	}

}
