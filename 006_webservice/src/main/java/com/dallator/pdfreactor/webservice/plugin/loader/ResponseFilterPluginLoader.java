/*
 * Supplies ResponseFilterPlugin as the interface the base loader looks up, so getPlugin yields the
 * first provider found or null; the empty initPlugin keeps that instance unchanged.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.plugin.ResponseFilterPlugin;

public class ResponseFilterPluginLoader extends PluginLoader<ResponseFilterPlugin> {

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#getPluginClass()
	 */
	@Override
	public Class<ResponseFilterPlugin> getPluginClass() {
		return ResponseFilterPlugin.class;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#initPlugin()
	 */
	@Override
	protected void initPlugin() {
	}

}
