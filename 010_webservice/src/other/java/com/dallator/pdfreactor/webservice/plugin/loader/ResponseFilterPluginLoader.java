/*
 * Loads the first ResponseFilterPlugin provider through PluginLoader; initialize does nothing and
 * keeps the result as loaded.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.plugin.ResponseFilterPlugin;

public class ResponseFilterPluginLoader extends PluginLoader<ResponseFilterPlugin> {

	@Override
	public Class<ResponseFilterPlugin> getPluginClass() {
		return ResponseFilterPlugin.class;
	}

	@Override
	protected void initialize() {
		// no op
	}

}
