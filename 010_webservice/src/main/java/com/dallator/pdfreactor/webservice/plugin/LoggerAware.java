/*
 * Lets a plugin receive a logger; PluginLoader passes one while loading.
 */
package com.dallator.pdfreactor.webservice.plugin;

import java.util.logging.Logger;

public interface LoggerAware {
	public void setLogger(Logger logger);
}
