/*
 * Loads the first UrlStreamHandlerPlugin provider through PluginLoader's ServiceLoader lookup;
 * initialize does nothing, so the provider found is kept unchanged.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerPlugin;

public class UrlStreamHandlerPluginLoader extends PluginLoader<UrlStreamHandlerPlugin> {

	@Override
	public Class<UrlStreamHandlerPlugin> getPluginClass() {
		return UrlStreamHandlerPlugin.class;
	}

	@Override
	protected void initialize() {
		// no op
	}

}
