package com.dallator.pdfreactor.webservice.plugin;

/**
 * Common superinterface for all plugin types.
 * 
 */
public interface Plugin {

	/**
	 * Callback to initialize the plugin. This method is called before the plugin is put into service by the
	 * service instance.
	 */
	void init();
}
